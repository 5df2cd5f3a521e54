package com.veldevel.ocp.backup.model;

import com.veldevel.backup.core.data.model.DataBackupVersionInfo;
import com.veldevel.backup.core.data.model.LogBackupTimeInterval;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.model.TimeScope;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.ObRecoverableSectionItemType;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Validate;

/**
 * One section on the recoverable timeline of a cluster or tenant: a data backup (a point in
 * time), a log backup section (a span of time), or a recoverable section, the span a tenant can
 * really be restored to because a data backup and continuous logs cover it.
 * <p>
 * Every item carries the span it covers on the timeline in logRecoverableTimeInterval; for a data
 * backup that is the single point it restores to.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObRecoverableSectionItem {

    private ObRecoverableSectionItemType obRecoverableSectionItemType;

    private BackupMode backupMode;

    /**
     * Whether a data backup was taken of the whole cluster or of one tenant; null for log
     * sections.
     */
    private BackupDimension backupDimension;

    /**
     * Set for data backups and for recoverable sections, which start at a data backup.
     */
    private DataBackupRecoverableInfo dataBackupRecoverableInfo;

    private RealRecoverableTimeInterval logRecoverableTimeInterval;

    /**
     * Set only for recoverable sections.
     */
    private RealRecoverableTimeInterval realRecoverableTimeInterval;

    /**
     * A data backup item. Backups without a tenant are cluster-wide backups.
     */
    public ObRecoverableSectionItem(DataBackupVersionInfo info) {
        OffsetDateTime recoverableTime = OffsetDateTime.ofInstant(info.getRecoverableScnInstant(),
                ZoneId.systemDefault());
        this.obRecoverableSectionItemType = info.isIncrementalDataBackup()
                ? ObRecoverableSectionItemType.INCREMENTAL_DATA_BACKUP
                : ObRecoverableSectionItemType.FULL_DATA_BACKUP;
        this.backupMode = info.getBackupMode();
        this.backupDimension = info.getObTenantId() == null ? BackupDimension.CLUSTER : BackupDimension.TENANT;
        OffsetDateTime freezeTime = info.getStartTime() == null ? recoverableTime
                : OffsetDateTime.ofInstant(info.getStartTime(), ZoneId.systemDefault());
        this.dataBackupRecoverableInfo = new DataBackupRecoverableInfo(info.getFullBackupSetId(), freezeTime,
                recoverableTime);
        this.logRecoverableTimeInterval = new RealRecoverableTimeInterval(recoverableTime, recoverableTime);
    }

    /**
     * A log backup section covering one log interval.
     */
    public ObRecoverableSectionItem(LogBackupTimeInterval logBackupTimeInterval) {
        this.obRecoverableSectionItemType = ObRecoverableSectionItemType.LOG_BACKUP;
        this.backupMode = logBackupTimeInterval.getBackupMode();
        this.logRecoverableTimeInterval = toInterval(logBackupTimeInterval);
    }

    /**
     * A recoverable section made by a data backup alone: only the point it restores to.
     */
    public static ObRecoverableSectionItem newRecoverableItem(ObRecoverableSectionItem dataBackupItem) {
        dataBackupItem.validateDataBackupItem();
        OffsetDateTime recoverableTime = dataBackupItem.getDataBackupRecoverableInfo().getRecoverableTime();
        RealRecoverableTimeInterval interval = new RealRecoverableTimeInterval(recoverableTime, recoverableTime);
        return ObRecoverableSectionItem.builder()
                .obRecoverableSectionItemType(ObRecoverableSectionItemType.RECOVERABLE)
                .backupMode(dataBackupItem.getBackupMode())
                .backupDimension(dataBackupItem.getBackupDimension())
                .dataBackupRecoverableInfo(dataBackupItem.getDataBackupRecoverableInfo().copy())
                .logRecoverableTimeInterval(interval)
                .realRecoverableTimeInterval(interval)
                .build();
    }

    /**
     * A recoverable section from a data backup to the end of the log section that includes it.
     */
    public static ObRecoverableSectionItem newRecoverableItem(ObRecoverableSectionItem logBackupItem,
            ObRecoverableSectionItem dataBackupItem) {
        logBackupItem.validateLogBackupItem();
        dataBackupItem.validateDataBackupItem();
        RealRecoverableTimeInterval interval = new RealRecoverableTimeInterval(
                dataBackupItem.getDataBackupRecoverableInfo().getRecoverableTime(),
                logBackupItem.getLogRecoverableTimeInterval().getEndTime());
        return ObRecoverableSectionItem.builder()
                .obRecoverableSectionItemType(ObRecoverableSectionItemType.RECOVERABLE)
                .backupMode(dataBackupItem.getBackupMode())
                .backupDimension(dataBackupItem.getBackupDimension())
                .dataBackupRecoverableInfo(dataBackupItem.getDataBackupRecoverableInfo().copy())
                .logRecoverableTimeInterval(copyOf(logBackupItem.getLogRecoverableTimeInterval()))
                .realRecoverableTimeInterval(interval)
                .build();
    }

    /**
     * A copy that shares no mutable state with this item.
     */
    public ObRecoverableSectionItem copy() {
        return ObRecoverableSectionItem.builder()
                .obRecoverableSectionItemType(obRecoverableSectionItemType)
                .backupMode(backupMode)
                .backupDimension(backupDimension)
                .dataBackupRecoverableInfo(dataBackupRecoverableInfo == null ? null : dataBackupRecoverableInfo.copy())
                .logRecoverableTimeInterval(copyOf(logRecoverableTimeInterval))
                .realRecoverableTimeInterval(copyOf(realRecoverableTimeInterval))
                .build();
    }

    /**
     * Whether this log section and the other one share a point in time.
     */
    public boolean intersectionWith(ObRecoverableSectionItem other) {
        validateLogBackupItem();
        other.validateLogBackupItem();
        return logRecoverableTimeInterval.intersects(other.getLogRecoverableTimeInterval());
    }

    public boolean intersectionWith(LogBackupTimeInterval logBackupTimeInterval) {
        validateLogBackupItem();
        return logRecoverableTimeInterval.intersects(toInterval(logBackupTimeInterval));
    }

    /**
     * Widens this log section to cover the other one too.
     */
    public void mergeWith(ObRecoverableSectionItem other) {
        validateLogBackupItem();
        other.validateLogBackupItem();
        logRecoverableTimeInterval = logRecoverableTimeInterval.union(other.getLogRecoverableTimeInterval());
    }

    public void mergeWith(LogBackupTimeInterval logBackupTimeInterval) {
        validateLogBackupItem();
        logRecoverableTimeInterval = logRecoverableTimeInterval.union(toInterval(logBackupTimeInterval));
    }

    public void validateLogBackupItem() {
        Validate.isTrue(obRecoverableSectionItemType != null && obRecoverableSectionItemType.isLogBackup(),
                "not a log backup item: %s", this);
        Validate.notNull(logRecoverableTimeInterval, "log backup item without time interval: %s", this);
        Validate.isTrue(logRecoverableTimeInterval.getStartTime() != null
                && logRecoverableTimeInterval.getEndTime() != null, "log backup item with open interval: %s", this);
    }

    public void validateDataBackupItem() {
        Validate.isTrue(obRecoverableSectionItemType != null && obRecoverableSectionItemType.isDataBackup(),
                "not a data backup item: %s", this);
        Validate.isTrue(dataBackupRecoverableInfo != null && dataBackupRecoverableInfo.getRecoverableTime() != null,
                "data backup item without recoverable time: %s", this);
    }

    /**
     * The part of this item inside the scope, or empty when nothing of it is left. A data backup is
     * kept whole when the point it restores to lies in the scope; spans are clipped to the scope.
     */
    public Optional<ObRecoverableSectionItem> truncate(TimeScope timeScope) {
        OffsetDateTime start = timeScope.getStartTime();
        OffsetDateTime end = timeScope.getEndTime();
        ObRecoverableSectionItem result = copy();
        if (obRecoverableSectionItemType.isDataBackup()) {
            OffsetDateTime recoverableTime = dataBackupRecoverableInfo.getRecoverableTime();
            boolean inScope = (start == null || !recoverableTime.isBefore(start))
                    && (end == null || !recoverableTime.isAfter(end));
            return inScope ? Optional.of(result) : Optional.empty();
        }
        if (obRecoverableSectionItemType.isRecoverable()) {
            result.setRealRecoverableTimeInterval(realRecoverableTimeInterval.clip(start, end));
            if (result.getRealRecoverableTimeInterval() == null) {
                return Optional.empty();
            }
        }
        result.setLogRecoverableTimeInterval(logRecoverableTimeInterval.clip(start, end));
        if (result.getLogRecoverableTimeInterval() == null) {
            // a recoverable section always lies inside its log section
            return Optional.empty();
        }
        return Optional.of(result);
    }

    private static RealRecoverableTimeInterval toInterval(LogBackupTimeInterval logBackupTimeInterval) {
        return new RealRecoverableTimeInterval(logBackupTimeInterval.getStartTime(),
                logBackupTimeInterval.getEndTime());
    }

    private static RealRecoverableTimeInterval copyOf(RealRecoverableTimeInterval interval) {
        return interval == null ? null
                : new RealRecoverableTimeInterval(interval.getStartTime(), interval.getEndTime());
    }

    /**
     * What a data backup restores to: the point in time and the full backup set it belongs to.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DataBackupRecoverableInfo {

        /**
         * The full backup set an incremental backup builds on; a full backup's own set.
         */
        private Long fullBackupSetId;

        /**
         * When the backup started to copy the data.
         */
        private OffsetDateTime freezeTime;

        /**
         * The point in time a restore from this backup reaches.
         */
        private OffsetDateTime recoverableTime;

        public DataBackupRecoverableInfo copy() {
            return new DataBackupRecoverableInfo(fullBackupSetId, freezeTime, recoverableTime);
        }
    }
}
