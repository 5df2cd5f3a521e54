/*
 * Holds the old and new versions of a backup strategy, along with the entity, request and user
 * context of one update, and answers yes/no questions about what the update changed. Callers build
 * it with the Lombok builder and then query its predicates to decide which follow-up work is
 * needed. baseStrategyChanged combines the primary-backup checks. The secondary-backup predicates
 * check the enabled flag on each side before comparing that side's storage, schedule or clean
 * settings. The access-info checks first compare storage types and then the object-storage key
 * fields.
 */
package com.veldevel.ocp.backup.internal.strategy.model;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupStrategyEntityExample;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupPeriod;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.common.json.JsonUtils;

import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.Data;

/**
 * Lombok generates accessors, equals/hashCode and a builder, so callers set the fields below
 * through the builder instead of a constructor.
 */
@Data
@Builder
public class StrategyUpdateEnv {
    OcpBackupStrategy oldStrategy;
    OcpBackupStrategy newStrategy;
    OcpBackupStrategyEntity strategyEntity;
    ObBackupObject obBackupObject;
    ObBackupStrategyParam param;
    String user;

    @Builder.Default
    boolean needToStartLogTaskIfNoOldTask = false;

    /**
     * taskIdList and entityExample are only carried along for callers; no predicate here reads
     * them.
     */
    List<Long> taskIdList;
    OcpBackupStrategyEntityExample entityExample;

    /**
     * Only the physical-to-logical direction counts; a logical-to-physical switch returns false
     * here but true from backupModeChanged.
     */
    public boolean backupModeChangedFromPhysicalToLogical() {
        return newStrategy.getBackupMode() == BackupMode.LOGICAL_BACKUP
                && oldStrategy.getBackupMode() == BackupMode.PHYSICAL_BACKUP;
    }

    public boolean backupModeChanged() {
        return newStrategy.getBackupMode() != oldStrategy.getBackupMode();
    }

    /**
     * The checks short-circuit in this order. Secondary-backup predicates,
     * extensionScheduleChanged and access-key checks are not part of this result, so a change
     * limited to those leaves it false.
     */
    public boolean baseStrategyChanged() {
        return backupStorageConfigChanged()
                || backupStorageBaseInfoChanged()
                || backupScheduleConfigChanged()
                || cleanEnabledChanged()
                || cleanScheduleChangedWhenEnabled()
                || backupModeChanged()
                || alarmThresholdChanged()
                || backupExtensionChanged();
    }

    public boolean alarmThresholdChanged() {
        return oldStrategy.getObBackupThresholdConfig().changedCompareWith(newStrategy.getObBackupThresholdConfig());
    }

    /**
     * This uses the config's full equals, so an edit that only touches the custom backup ranges
     * also makes it true; onlyCustomBackupRangeChangedInStorageConfig separates that case.
     */
    public boolean backupStorageConfigChanged() {
        return !newStrategy.getObBackupServiceStorageConfig().equals(oldStrategy.getObBackupServiceStorageConfig());
    }

    /**
     * Check if only the customBackupRangeList has changed in the storage config.
     * This method clears the customBackupRangeList fields from a clone of both
     * storage configs and compares them.
     *
     * @return true if the storage config changed and customBackupRangeList is the only difference, false otherwise
     */
    public boolean onlyCustomBackupRangeChangedInStorageConfig() {
        // The range reset below runs on the objects returned by JsonUtils.clone rather than on the
        // configs held by the two strategies.
        ObBackupServiceStorageConfig newStorageConfig =
                (ObBackupServiceStorageConfig) JsonUtils.clone(newStrategy.getObBackupServiceStorageConfig(),
                        ObBackupServiceStorageConfig.class);
        ObBackupServiceStorageConfig oldStorageConfig =
                (ObBackupServiceStorageConfig) JsonUtils.clone(oldStrategy.getObBackupServiceStorageConfig(),
                        ObBackupServiceStorageConfig.class);
        resetCustomBackupRange(newStorageConfig);
        resetCustomBackupRange(oldStorageConfig);

        // The second operand rules out the case where nothing differs at all. For example, old
        // ranges [A] and new ranges [A, B] with everything else equal give true, while identical
        // configs give false.
        return newStorageConfig.equals(oldStorageConfig)
                && backupStorageConfigChanged();
    }

    /**
     * Both sides get the same null list, so the later equals ignores the ranges entirely; a null
     * config or null base info is simply skipped.
     */
    private void resetCustomBackupRange(ObBackupServiceStorageConfig storageConfig) {
        if (storageConfig == null) {
            return;
        }
        if (storageConfig.getObBackupStorageBaseInfo() != null) {
            storageConfig.getObBackupStorageBaseInfo().setCustomBackupRangeList(null);
        }
        if (storageConfig.getLogBackupStorageBaseInfo() != null) {
            storageConfig.getLogBackupStorageBaseInfo().setCustomBackupRangeList(null);
        }
    }

    /**
     * Check if backup storage base info changed,
     * including logStorageMode and effective log storage location changes.
     *
     * When INDEPENDENT → SAME_AS_DATA, the effective log path changes from
     * logBackupStorageBaseInfo to obBackupStorageBaseInfo, which must be detected.
     *
     * @return true if storage base info changed, false otherwise
     */
    public boolean backupStorageBaseInfoChanged() {
        ObBackupServiceStorageConfig newStorageConfig = newStrategy.getObBackupServiceStorageConfig();
        ObBackupServiceStorageConfig oldStorageConfig = oldStrategy.getObBackupServiceStorageConfig();

        // Check data storage changed
        if (!Objects.equals(newStorageConfig.getObBackupStorageBaseInfo(),
                oldStorageConfig.getObBackupStorageBaseInfo())) {
            return true;
        }

        // Check logStorageMode changed
        if (normalizeLogStorageMode(newStorageConfig) != normalizeLogStorageMode(oldStorageConfig)) {
            return true;
        }

        // Check effective log storage changed
        // This catches INDEPENDENT → SAME_AS_DATA transition where the log path
        // changes from logBackupStorageBaseInfo to the data storage path
        return !Objects.equals(resolveEffectiveLogStorage(newStorageConfig),
                resolveEffectiveLogStorage(oldStorageConfig));
    }

    /**
     * Normalize logStorageMode, treating anything other than INDEPENDENT (including null) as SAME_AS_DATA
     */
    private LogStorageMode normalizeLogStorageMode(ObBackupServiceStorageConfig storageConfig) {
        // A config with mode null maps to SAME_AS_DATA, and so does one whose mode is
        // SAME_AS_DATA; only INDEPENDENT is kept as it is.
        return storageConfig.getLogStorageMode() == LogStorageMode.INDEPENDENT
                ? LogStorageMode.INDEPENDENT : LogStorageMode.SAME_AS_DATA;
    }

    /**
     * Resolve the effective log storage location based on logStorageMode
     */
    private ObBackupStorageBaseInfo resolveEffectiveLogStorage(ObBackupServiceStorageConfig storageConfig) {
        // This mirrors normalizeLogStorageMode: any mode other than INDEPENDENT, null included,
        // resolves to the data storage location.
        if (storageConfig.getLogStorageMode() == LogStorageMode.INDEPENDENT) {
            return storageConfig.getLogBackupStorageBaseInfo();
        }
        return storageConfig.getObBackupStorageBaseInfo();
    }

    public boolean backupScheduleConfigChanged() {
        return !newStrategy.getObBackupScheduleConfig().equalsBackupScheduleContent(
                oldStrategy.getObBackupScheduleConfig());
    }

    public boolean cleanEnabledChanged() {
        return newStrategy.getObBackupScheduleConfig().isCleanEnabledChanged(
                oldStrategy.getObBackupScheduleConfig());
    }

    /**
     * If clean is disabled in the new config, changes to the clean schedule are ignored; turning
     * clean on or off is reported by cleanEnabledChanged instead.
     */
    public boolean cleanScheduleChangedWhenEnabled() {
        return newStrategy.getObBackupScheduleConfig().isCleanEnabled()
                && !newStrategy.getObBackupScheduleConfig()
                .equalsCleanScheduleContent(oldStrategy.getObBackupScheduleConfig());
    }

    /**
     * Each call builds a fresh extension from both strategies and compares them with equals.
     */
    public boolean backupExtensionChanged() {
        return !newStrategy.buildBackupExtension().equals(oldStrategy.buildBackupExtension());
    }

    public boolean extensionScheduleChanged() {
        return newStrategy.buildBackupExtension().extensionScheduleChanged(oldStrategy.buildBackupExtension());
    }

    /**
     * These three predicates and secondaryBackupStayEnable each match exactly one of the four
     * combinations of the old and new enabled flags.
     */
    public boolean secondaryBackupStayDisable() {
        return !oldStrategy.isSecondaryBackupEnabled() && !newStrategy.isSecondaryBackupEnabled();
    }

    public boolean secondaryBackupChangeToEnable() {
        return newStrategy.isSecondaryBackupEnabled() && !oldStrategy.isSecondaryBackupEnabled();
    }

    public boolean secondaryBackupChangeToDisable() {
        return oldStrategy.isSecondaryBackupEnabled() && !newStrategy.isSecondaryBackupEnabled();
    }

    /**
     * This is false whenever either side is disabled, so enabling or disabling secondary backup
     * never shows up here.
     */
    public boolean secondaryBackupStorageConfigChangedWhenEnabled() {
        return newStrategy.isSecondaryBackupEnabled()
                && oldStrategy.isSecondaryBackupEnabled()
                && !newStrategy.getObSecondaryBackupConfig().getStorageConfig()
                .equals(oldStrategy.getObSecondaryBackupConfig().getStorageConfig());
    }

    /**
     * Only the base info inside the secondary storage config is compared, not the whole storage
     * config as in the previous predicate.
     */
    public boolean secondaryBackupStorageBaseInfoChangedWhenEnabled() {
        return newStrategy.isSecondaryBackupEnabled()
                && oldStrategy.isSecondaryBackupEnabled()
                && !newStrategy.getObSecondaryBackupConfig().getStorageConfig().getObBackupStorageBaseInfo().equals(
                oldStrategy.getObSecondaryBackupConfig().getStorageConfig().getObBackupStorageBaseInfo());
    }

    public boolean secondaryBackupStayEnable() {
        return newStrategy.isSecondaryBackupEnabled() && oldStrategy.isSecondaryBackupEnabled();
    }

    public boolean secondaryBackupScheduleConfigChangedWhenEnabled() {
        return oldStrategy.isSecondaryBackupEnabled()
                && newStrategy.isSecondaryBackupEnabled()
                && !oldStrategy.getObSecondaryBackupConfig().getScheduleConfig()
                .equals(newStrategy.getObSecondaryBackupConfig().getScheduleConfig());
    }

    /**
     * True only for the ONCE_AN_HOUR to ONCE_A_DAY transition. Neither this predicate nor the
     * three after it checks whether secondary backup is enabled; they read both secondary schedule
     * configs directly.
     */
    public boolean logSecondaryBackupScheduleChangeToPiece() {
        return oldStrategy.getObSecondaryBackupConfig().getScheduleConfig().getLogSecondaryBackupPeriod()
                == LogSecondaryBackupPeriod.ONCE_AN_HOUR
                && newStrategy.getObSecondaryBackupConfig().getScheduleConfig().getLogSecondaryBackupPeriod()
                == LogSecondaryBackupPeriod.ONCE_A_DAY;
    }

    public boolean logSecondaryBackupScheduleChangeToRealTime() {
        return oldStrategy.getObSecondaryBackupConfig().getScheduleConfig().getLogSecondaryBackupPeriod()
                == LogSecondaryBackupPeriod.ONCE_A_DAY
                && newStrategy.getObSecondaryBackupConfig().getScheduleConfig().getLogSecondaryBackupPeriod()
                == LogSecondaryBackupPeriod.ONCE_AN_HOUR;
    }

    /**
     * Both sides must be true before the change to false is reported; the enable predicate below
     * is the reverse.
     */
    public boolean logSecondaryBackupScheduleChangeToDisable() {
        return oldStrategy.getObSecondaryBackupConfig().getScheduleConfig().getLogBackupScheduleEnabled()
                && !newStrategy.getObSecondaryBackupConfig().getScheduleConfig().getLogBackupScheduleEnabled();
    }

    public boolean logSecondaryBackupScheduleChangeToEnable() {
        return !oldStrategy.getObSecondaryBackupConfig().getScheduleConfig().getLogBackupScheduleEnabled()
                && newStrategy.getObSecondaryBackupConfig().getScheduleConfig().getLogBackupScheduleEnabled();
    }

    /**
     * Unlike the WhenEnabled predicates, this compares storage and schedule configs even when
     * secondary backup is disabled on both sides.
     */
    public boolean secondaryBackupConfigUnchanged() {
        return newStrategy.isSecondaryBackupEnabled() == oldStrategy.isSecondaryBackupEnabled()
                && newStrategy.getObSecondaryBackupConfig().getStorageConfig()
                .equals(oldStrategy.getObSecondaryBackupConfig().getStorageConfig())
                && newStrategy.getObSecondaryBackupConfig().getScheduleConfig()
                .equals(oldStrategy.getObSecondaryBackupConfig().getScheduleConfig());
    }

    /**
     * This requires both sides to be enabled, then compares the clean flags of the secondary
     * schedule configs.
     */
    public boolean secondaryBackupCleanEnableChanged() {
        return newStrategy.isSecondaryBackupEnabled()
                && oldStrategy.isSecondaryBackupEnabled()
                && !Objects.equals(newStrategy.getObSecondaryBackupConfig().getScheduleConfig().isCleanEnabled(),
                oldStrategy.getObSecondaryBackupConfig().getScheduleConfig().isCleanEnabled());
    }

    /**
     * Clean must be enabled on both sides, and only the retention days are compared; any other
     * clean schedule field is ignored here.
     */
    public boolean secondaryBackupCleanConfigChanged() {
        return newStrategy.isSecondaryBackupEnabled()
                && oldStrategy.isSecondaryBackupEnabled()
                && newStrategy.getObSecondaryBackupConfig().getScheduleConfig().isCleanEnabled()
                && oldStrategy.getObSecondaryBackupConfig().getScheduleConfig().isCleanEnabled()
                && !Objects.equals(newStrategy.getObSecondaryBackupConfig()
                .getScheduleConfig().getBackupDataRetentionDays(),
                oldStrategy.getObSecondaryBackupConfig().getScheduleConfig().getBackupDataRetentionDays());
    }

    /**
     * The checks run in this order: data storage type, then data access keys, then log storage
     * access when log storage is independent on both sides.
     */
    public boolean backupStorageAccessInfoChanged() {
        ObBackupStorageBaseInfo newBackupStorage = newStrategy.getObBackupServiceStorageConfig()
                .getObBackupStorageBaseInfo();
        ObBackupStorageBaseInfo oldBackupStorage = oldStrategy.getObBackupServiceStorageConfig()
                .getObBackupStorageBaseInfo();
        if (newBackupStorage.getBackupStorageType() != oldBackupStorage.getBackupStorageType()) {
            return true;
        }
        if (storageAccessInfoChanged(newBackupStorage, oldBackupStorage)) {
            return true;
        }
        return independentLogStorageAccessInfoChanged();
    }

    /**
     * If either side is not INDEPENDENT, or either log base info is null, this returns false; a
     * mode switch is reported by backupStorageBaseInfoChanged instead.
     */
    private boolean independentLogStorageAccessInfoChanged() {
        ObBackupServiceStorageConfig newStorageConfig = newStrategy.getObBackupServiceStorageConfig();
        ObBackupServiceStorageConfig oldStorageConfig = oldStrategy.getObBackupServiceStorageConfig();
        if (newStorageConfig.getLogStorageMode() == LogStorageMode.INDEPENDENT
                && oldStorageConfig.getLogStorageMode() == LogStorageMode.INDEPENDENT) {
            ObBackupStorageBaseInfo newLogStorage = newStorageConfig.getLogBackupStorageBaseInfo();
            ObBackupStorageBaseInfo oldLogStorage = oldStorageConfig.getLogBackupStorageBaseInfo();
            if (newLogStorage != null && oldLogStorage != null) {
                if (newLogStorage.getBackupStorageType() != oldLogStorage.getBackupStorageType()) {
                    return true;
                }
                return storageAccessInfoChanged(newLogStorage, oldLogStorage);
            }
        }
        return false;
    }

    public boolean secondaryBackupStorageAccessInfoChanged() {
        // The body is reached only when secondary backup is enabled on both sides, because a new
        // enabled flag that is not a change to enable implies the old flag was also enabled.
        if (!secondaryBackupChangeToDisable() && !secondaryBackupChangeToEnable() && newStrategy.isSecondaryBackupEnabled()) {
            ObBackupStorageBaseInfo newBackupStorage = newStrategy.getObSecondaryBackupConfig()
                    .getStorageConfig().getObBackupStorageBaseInfo();
            ObBackupStorageBaseInfo oldBackupStorage = oldStrategy.getObSecondaryBackupConfig()
                    .getStorageConfig().getObBackupStorageBaseInfo();
            if (newBackupStorage.getBackupStorageType() != oldBackupStorage.getBackupStorageType()) {
                return true;
            }
            return storageAccessInfoChanged(newBackupStorage, oldBackupStorage);
        }
        return false;
    }

    /**
     * Callers compare storage types first, so the new side's type also describes the old one. File
     * storage has no access key and yields false; otherwise only the key id, secret and app id are
     * compared.
     */
    private boolean storageAccessInfoChanged(ObBackupStorageBaseInfo newBackupStorage,
                                             ObBackupStorageBaseInfo oldBackupStorage) {
        if (newBackupStorage.getBackupStorageType() != BackupStorageType.BACKUP_STORAGE_FILE) {
            ObjectStorageAccessKey newAccessKey = newBackupStorage.getObjectStorageAccessKey();
            ObjectStorageAccessKey oldAccessKey = oldBackupStorage.getObjectStorageAccessKey();
            return !Objects.equals(newAccessKey.getAccessKeyId(), oldAccessKey.getAccessKeyId())
                    || !Objects.equals(newAccessKey.getAccessKeySecret(), oldAccessKey.getAccessKeySecret())
                    || !Objects.equals(newAccessKey.getAppId(), oldAccessKey.getAppId());
        }
        return false;
    }

}
