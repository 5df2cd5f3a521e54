/*
 * Resolves the object-storage secrets in backup storage settings from a request and blanks secrets
 * in settings being returned. On the decrypt path, the public entry points walk a strategy param
 * or a storage config down to per-storage calls. Under web auth, for non-NFS storage, a sent
 * secret is passed through SensitiveDataUtils.decryptIfNeeded. An empty secret is replaced by the
 * one saved for a storage id, but only after the request is checked to name the same storage type,
 * endpoint, key id, region and app id. Log storage is handled only in INDEPENDENT log mode. The
 * desensitize overloads clear secrets on strategies, tenants, configs and lists in place.
 */
package com.veldevel.ocp.backup.internal.utils;

import static com.veldevel.ocp.core.i18n.ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.entity.OcpBackupStorageEntity;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.enums.ObDataType;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupStorageDao;
import com.veldevel.ocp.backup.model.ObBackupTenant;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObSecondaryBackupConfig;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.backup.model.dto.OcpBackupStorage;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.core.security.util.WebRequestUtils;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BackupParamSecurityUtils {

    /**
     * Read only by handleAndSetAccessKey, to load the saved storage row when a request arrives
     * with an empty secret.
     */
    @Autowired
    private OcpBackupStorageDao ocpBackupStorageDao;

    public void decryptAccessKeyIfNeed(ObBackupStrategyParam param) {
        if (param == null) {
            return;
        }
        // Data and secondary storage go first; the log step passes no strategy config, so an empty
        // log secret under web auth is looked up by the primary config's own storage id.
        decryptDataAndSecondaryAccessKeyIfNeed(param);
        decryptLogAccessKeyIfNeed(param.getObBackupServiceStorageConfig(), null);
    }

    public void decryptDataAndSecondaryAccessKeyIfNeed(ObBackupStrategyParam param) {
        if (param == null) {
            return;
        }
        decryptDataAccessKeyIfNeed(param.getObBackupServiceStorageConfig());
        ObSecondaryBackupConfig secondBackupConfig = param.getObSecondaryBackupConfig();
        if (secondBackupConfig != null) {
            ObBackupServiceStorageConfig secondStorageConfig = secondBackupConfig.getStorageConfig();
            if (secondStorageConfig != null) {
                // The two-argument overload is used, so the secondary storage is resolved with the
                // DATA role, against the saved storage's main object-storage settings.
                decryptAccessKeyIfNeed(secondStorageConfig.getStorageId(),
                    secondStorageConfig.getObBackupStorageBaseInfo());
            }
        }
    }

    public void decryptAccessKeyIfNeed(ObBackupServiceStorageConfig storageConfig) {
        if (storageConfig == null) {
            return;
        }
        // Same order as the strategy-param entry point, applied to a single storage config.
        decryptDataAccessKeyIfNeed(storageConfig);
        decryptLogAccessKeyIfNeed(storageConfig, null);
    }

    public void decryptDataAccessKeyIfNeed(ObBackupServiceStorageConfig storageConfig) {
        if (storageConfig == null) {
            return;
        }
        decryptAccessKeyIfNeed(storageConfig.getStorageId(), ObDataType.DATA,
            storageConfig.getObBackupStorageBaseInfo());
    }

    public void decryptLogAccessKeyIfNeed(ObBackupServiceStorageConfig storageConfig,
            ObBackupServiceStorageConfig strategyStorageConfig) {
        // Uses the config's own storage id as the fallback for the saved-secret lookup, or null
        // when the config itself is null.
        decryptLogAccessKeyIfNeed(storageConfig, strategyStorageConfig,
            storageConfig == null ? null : storageConfig.getStorageId());
    }

    public void decryptLogAccessKeyIfNeed(ObBackupServiceStorageConfig storageConfig,
            ObBackupServiceStorageConfig strategyStorageConfig,
            Long fallbackStorageId) {
        // Log storage needs separate handling only when it is INDEPENDENT and actually carries log
        // storage info; every other case leaves the config untouched.
        if (storageConfig == null
                || storageConfig.getLogStorageMode() != LogStorageMode.INDEPENDENT
                || storageConfig.getLogBackupStorageBaseInfo() == null) {
            return;
        }
        ObBackupStorageBaseInfo logStorage = storageConfig.getLogBackupStorageBaseInfo();
        // Without web auth, or for NFS, the generic method is reached only to log that nothing
        // needs decrypting.
        if (!WebRequestUtils.isWebAuth() || logStorage.isNfs()) {
            decryptAccessKeyIfNeed(fallbackStorageId, ObDataType.LOG, logStorage);
            return;
        }
        // Non-NFS storage under web auth must carry an access key object, or the request is
        // rejected as invalid.
        require(logStorage.getObjectStorageAccessKey() != null,
            BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "logBackupStorageBaseInfo");
        String accessKeySecret = logStorage.getObjectStorageAccessKey().getAccessKeySecret();
        // A secret sent in the request takes precedence and is decrypted in place; no saved
        // storage is consulted.
        if (StringUtils.isNotEmpty(accessKeySecret)) {
            logStorage.getObjectStorageAccessKey().setAccessKeySecret(SensitiveDataUtils.decryptIfNeeded(accessKeySecret));
            return;
        }
        // Falls back to a database lookup when there is no strategy config, or when the fallback
        // id names a different storage; e.g. fallback 7 against strategy storage 5 loads storage
        // 7. A null fallback id with a strategy present goes on to reuse the strategy's secret.
        if (strategyStorageConfig == null || (fallbackStorageId != null
                && !Objects.equals(fallbackStorageId, strategyStorageConfig.getStorageId()))) {
            decryptAccessKeyIfNeed(fallbackStorageId, ObDataType.LOG, logStorage);
            return;
        }
        // empty secret in the request: reuse the one saved with the strategy's storage
        require(Objects.equals(storageConfig.getStorageId(), strategyStorageConfig.getStorageId()),
                BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "storageId");
        // In INDEPENDENT mode the strategy keeps its log secret in its log storage info; otherwise
        // logs share the main storage, so the secret comes from there.
        ObBackupStorageBaseInfo savedLogStorage = strategyStorageConfig.getLogStorageMode() == LogStorageMode.INDEPENDENT
                ? strategyStorageConfig.getLogBackupStorageBaseInfo()
                : strategyStorageConfig.getObBackupStorageBaseInfo();
        // The saved side must actually hold a non-empty secret; otherwise there is nothing to
        // reuse and the request is rejected.
        require(savedLogStorage != null
                && savedLogStorage.getObjectStorageAccessKey() != null
                && StringUtils.isNotEmpty(savedLogStorage.getObjectStorageAccessKey().getAccessKeySecret()),
                BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "logBackupStorageBaseInfo.objectStorageAccessKey.accessKeySecret");
        // Prevents pairing a saved secret with a different endpoint, key id, region or app id sent
        // in the request.
        requireSameObjectStorageIdentity(logStorage, savedLogStorage, "logBackupStorageBaseInfo");
        logStorage.getObjectStorageAccessKey()
                .setAccessKeySecret(savedLogStorage.getObjectStorageAccessKey().getAccessKeySecret());
    }

    /**
     * decrypt accessKey of storageBaseInfo if need
     * @param storageId id of the saved storage used when the request has no secret
     * @param storageBaseInfo storage whose accessKey is decrypted
     */
    public void decryptAccessKeyIfNeed(Long storageId, ObBackupStorageBaseInfo storageBaseInfo) {
        // Defaults the role to DATA, so the saved main storage, not its log storage, supplies a
        // missing secret.
        decryptAccessKeyIfNeed(storageId, ObDataType.DATA, storageBaseInfo);
    }

    public void decryptAccessKeyIfNeed(Long storageId, ObDataType storageRole,
            ObBackupStorageBaseInfo storageBaseInfo) {
        // Only web-auth requests with a storage get their secret resolved; in every other case the
        // method only logs.
        if (WebRequestUtils.isWebAuth() && storageBaseInfo != null) {
            if (storageBaseInfo.isNfs()) {
                log.warn("storage[{}] not need decrypt param", storageBaseInfo.getBackupStorageType());
            } else {
                require(storageBaseInfo.getObjectStorageAccessKey() != null, BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                        "obBackupStorageBaseInfo");
                String accessKeySecret = storageBaseInfo.getObjectStorageAccessKey().getAccessKeySecret();
                // The setter is a method reference on the request's access key object, so the
                // resolved secret is written back into the caller's storage info.
                handleAndSetAccessKey(storageId, storageRole, storageBaseInfo, accessKeySecret,
                        storageBaseInfo.getObjectStorageAccessKey()::setAccessKeySecret);
            }
        } else {
            log.info("don't need decrypt accessKey, storageRole={}, storageType={}", storageRole,
                    storageBaseInfo == null ? null : storageBaseInfo.getBackupStorageType());
        }
    }


    /**
     * accessKeyDesensitize, won't add encryption, just clears the secret in the returned value.
     */
    public void accessKeyDesensitize(ObBackupStorageBaseInfo storageBaseInfo) {
        // Same web-auth and NFS conditions as the decrypt path; a non-NFS storage without an
        // access key object is left as is, with no log.
        if (WebRequestUtils.isWebAuth() && storageBaseInfo != null) {
            if (storageBaseInfo.isNfs()) {
                log.warn("storage[{}] not need desensitize accessKey.", storageBaseInfo.getBackupStorageType());
            } else if (storageBaseInfo.getObjectStorageAccessKey() != null) {
                storageBaseInfo.getObjectStorageAccessKey().setAccessKeySecret(null);
            }
        } else {
            log.info("don't need desensitize accessKey, storageType={}",
                storageBaseInfo == null ? null : storageBaseInfo.getBackupStorageType());
        }
    }

    /**
     * Mutates the given strategy in place and returns that same instance; covers the primary
     * config, secondary config and every tenant config, skipping null parts.
     */
    public OcpBackupStrategy accessKeyDesensitize(OcpBackupStrategy backupStrategy) {
        if (backupStrategy == null) {
            return null;
        }
        ObBackupServiceStorageConfig backupStorageConfig = backupStrategy.getObBackupServiceStorageConfig();
        if (backupStorageConfig != null) {
            accessKeyDesensitize(backupStorageConfig);
        }
        ObSecondaryBackupConfig secondaryBackupConfig = backupStrategy.getObSecondaryBackupConfig();
        if (secondaryBackupConfig != null && secondaryBackupConfig.getStorageConfig() != null) {
            accessKeyDesensitize(secondaryBackupConfig.getStorageConfig());
        }
        if (backupStrategy.getTenantBackupStrategyList() != null) {
            // Each tenant goes through the ObBackupTenant overload, which skips tenants with no
            // storage config.
            backupStrategy.getTenantBackupStrategyList().forEach(this::accessKeyDesensitize);
        }
        return backupStrategy;
    }

    /**
     * Null tenant or null tenant config is a no-op.
     */
    public void accessKeyDesensitize(ObBackupTenant obBackupTenant) {
        if (obBackupTenant != null && obBackupTenant.getObBackupServiceStorageConfig() != null) {
            accessKeyDesensitize(obBackupTenant.getObBackupServiceStorageConfig());
        }
    }

    public void accessKeyDesensitize(ObBackupServiceStorageConfig storageConfig) {
        if (storageConfig == null) {
            return;
        }
        accessKeyDesensitize(storageConfig.getObBackupStorageBaseInfo());
        // Log storage info is cleared only in INDEPENDENT mode; in any other mode it is not
        // visited here.
        if (storageConfig.getLogStorageMode() == LogStorageMode.INDEPENDENT) {
            accessKeyDesensitize(storageConfig.getLogBackupStorageBaseInfo());
        }
    }

    public List<ObBackupServiceStorageConfig> accessKeyDesensitize(List<ObBackupServiceStorageConfig> storageConfigList) {
        if (storageConfigList == null) {
            return null;
        }
        // peek mutates each element as it passes; the result is a new list holding the same config
        // objects. A null list returns null.
        return storageConfigList.stream()
            .peek(this::accessKeyDesensitize)
            .collect(Collectors.toList());
    }

    /**
     * An empty secret means "keep the saved one": the storage id must exist in the metadata
     * database and the saved secret is copied in. A non-empty secret is passed through
     * decryptIfNeeded.
     */
    private void handleAndSetAccessKey(Long storageId, ObDataType storageRole,
            ObBackupStorageBaseInfo requestedStorage, String accessKey,
            Consumer<String> setter) {
        if (StringUtils.isEmpty(accessKey)) {
            require(storageId != null, BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "storageId");
            OcpBackupStorageEntity entity = ocpBackupStorageDao.selectByPrimaryKey(storageId);
            require(entity != null, BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "storageId");
            OcpBackupStorage backupStorage = new OcpBackupStorage(entity);
            // A null role is treated as DATA, so callers may omit it.
            ObDataType effectiveStorageRole = storageRole == null ? ObDataType.DATA : storageRole;
            ObBackupStorageBaseInfo savedStorage;
            // Only a LOG lookup against a saved storage in INDEPENDENT mode reads the saved log
            // settings; e.g. a LOG lookup on a storage whose log mode is shared falls to the else
            // branch and reuses the main storage secret.
            if (effectiveStorageRole == ObDataType.LOG && backupStorage.getLogStorageMode() == LogStorageMode.INDEPENDENT) {
                require(backupStorage.getLogBackupStorageBaseInfo() != null
                        && backupStorage.getLogBackupStorageBaseInfo().getObjectStorageAccessKey() != null,
                        BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "storageId");
                savedStorage = backupStorage.getLogBackupStorageBaseInfo();
            } else {
                // File-type saved storage holds no object-storage secret, so it cannot supply one.
                require(backupStorage.getBackupStorageType() != BackupStorageType.BACKUP_STORAGE_FILE
                                && backupStorage.getObjectStorageAccessKey() != null,
                        BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "storageId");
                savedStorage = backupStorage.convertToObBackupStorageConfig().getObBackupStorageBaseInfo();
            }
            // The parameter name in the error points at the part of the request the caller must
            // correct.
            String parameterName = effectiveStorageRole == ObDataType.LOG
                    ? "logBackupStorageBaseInfo" : "obBackupStorageBaseInfo";
            // The identity check runs before the saved secret is written, so a mismatched request
            // never receives the secret.
            requireSameObjectStorageIdentity(requestedStorage, savedStorage, parameterName);
            setter.accept(savedStorage.getObjectStorageAccessKey().getAccessKeySecret());
        } else {
            setter.accept(SensitiveDataUtils.decryptIfNeeded(accessKey));
        }
    }

    private void requireSameObjectStorageIdentity(ObBackupStorageBaseInfo requestedStorage,
            ObBackupStorageBaseInfo savedStorage,
            String parameterName) {
        // Both sides must exist and share a storage type before their keys are compared.
        require(requestedStorage != null
                && savedStorage != null
                && requestedStorage.getBackupStorageType() == savedStorage.getBackupStorageType(),
                BACKUP_COMMON_REQUEST_PARAMETER_INVALID, parameterName);
        ObjectStorageAccessKey requestedAccessKey = requestedStorage.getObjectStorageAccessKey();
        ObjectStorageAccessKey savedAccessKey = savedStorage.getObjectStorageAccessKey();
        require(requestedAccessKey != null
                && savedAccessKey != null
                && StringUtils.equalsIgnoreCase(normalizeEndpoint(requestedAccessKey.getEndpoint()),
                        normalizeEndpoint(savedAccessKey.getEndpoint()))
                && Objects.equals(StringUtils.trim(requestedAccessKey.getAccessKeyId()),
                        StringUtils.trim(savedAccessKey.getAccessKeyId()))
                && Objects.equals(StringUtils.trim(requestedAccessKey.getRegion()),
                        StringUtils.trim(savedAccessKey.getRegion()))
                && Objects.equals(StringUtils.trim(requestedAccessKey.getAppId()),
                        StringUtils.trim(savedAccessKey.getAppId())),
                BACKUP_COMMON_REQUEST_PARAMETER_INVALID, parameterName);
    }

    private String normalizeEndpoint(String endpoint) {
        // Trims first, so a trailing "/" followed by spaces is still removed before comparison.
        return StringUtils.removeEnd(StringUtils.trim(endpoint), "/");
    }

}
