/*
 * Manages stored backup storage configurations and works out where log backups are written. Create
 * and update first check that no other row uses the same config name. They then write through the
 * DAO, throw unless exactly one row changed, and read the row back. Updates keep the stored
 * creator and bump the version, and only the physical update path writes the log storage columns.
 * Log storage resolution either reuses the data storage or validates an independent FILE or S3
 * target whose root must neither contain nor sit inside the data storage root.
 */
package com.veldevel.ocp.backup.internal.storage;

import static com.veldevel.ocp.core.i18n.ErrorCodes.BACKUP_ADD_CONFIG_FAIL;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BACKUP_CONFIG_STORAGE_EXISTED;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BACKUP_CONFIG_STORAGE_NAME_EXISTED;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.entity.OcpBackupStorageEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupStorageEntityExample;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupStorageDao;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStorage;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class BackupStorageConfigService {

    @Autowired
    private OcpBackupStorageDao ocpBackupStorageDao;

    public List<OcpBackupStorage> getAllStorageConfig() {
        // An example with no criteria matches every row, so all stored configs are returned, each
        // wrapped as an OcpBackupStorage.
        OcpBackupStorageEntityExample example = new OcpBackupStorageEntityExample();
        List<OcpBackupStorageEntity> ocpBackupStorageEntities = ocpBackupStorageDao.selectByExample(example);
        return ocpBackupStorageEntities.stream().map(OcpBackupStorage::new).collect(Collectors.toList());
    }

    public OcpBackupStorage updateStorageConfig(Long configId, OcpBackupStorage ocpBackupStorage) {
        return updateStorageConfig(configId, ocpBackupStorage, false);
    }

    public OcpBackupStorage updatePhysicalStorageConfig(Long configId, OcpBackupStorage ocpBackupStorage) {
        return updateStorageConfig(configId, ocpBackupStorage, true);
    }

    /**
     * Shared by both public update paths; both run the name check and version bump, and the flag
     * decides whether the log storage columns are written.
     */
    private OcpBackupStorage updateStorageConfig(Long configId, OcpBackupStorage ocpBackupStorage,
        boolean updatePhysicalLogStorage) {
        OcpBackupStorageEntity storageEntity = preCheckStorageConfigAndNameForUpdate(ocpBackupStorage, configId);
        storageEntity.setId(configId);

        // Clearing the log fields before a selective update makes that update skip those columns,
        // so a plain update leaves the stored log storage settings as they are.
        if (!updatePhysicalLogStorage) {
            storageEntity.setLogStorageMode(null);
            storageEntity.setLogStorageType(null);
            storageEntity.setLogStorageUrl(null);
            storageEntity.setLogOssAccessInfoJson(null);
            storageEntity.setLogAlarmPercentageThreshold(null);
            storageEntity.setLogAdvancedConfigListJson(null);
        }

        // Any count other than exactly one fails the update with BACKUP_ADD_CONFIG_FAIL.
        int affectNum = ocpBackupStorageDao.updateByPrimaryKeySelective(storageEntity);
        if (affectNum != 1) {
            throw new UnexpectedException(BACKUP_ADD_CONFIG_FAIL);
        }

        // The physical path writes the log columns through a second DAO call, which must also
        // affect exactly one row; the first update has already run by then.
        if (updatePhysicalLogStorage
            && ocpBackupStorageDao.updatePhysicalLogStorageByPrimaryKey(storageEntity) != 1) {
            throw new UnexpectedException(BACKUP_ADD_CONFIG_FAIL);
        }

        // Reads the row back so the result reflects what was stored, including the incremented
        // version.
        return new OcpBackupStorage(ocpBackupStorageDao.selectByPrimaryKey(configId));
    }

    private OcpBackupStorageEntity preCheckStorageConfigAndNameForUpdate(OcpBackupStorage ocpBackupStorage,
        Long configId) {
        // Holds every row whose config name matches the requested one.
        List<OcpBackupStorageEntity> entities = ocpBackupStorageDao.selectByExample(buildExample(ocpBackupStorage));

        if (CollectionUtils.isNotEmpty(entities)) {
            // Drops the row being updated, so keeping its own name passes; updating config 5 to a
            // name held by config 7 leaves row 7 here and fails with
            // BACKUP_CONFIG_STORAGE_EXISTED.
            List afterFilterSelf = entities.stream()
                .filter(entity -> !entity.getId().equals(configId))
                .collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(afterFilterSelf)) {
                throw new UnexpectedException(BACKUP_CONFIG_STORAGE_EXISTED);
            }
        }

        // The old row supplies id, version and creator; a missing id fails before any write.
        OcpBackupStorageEntity oldStorageEntity = ocpBackupStorageDao.selectByPrimaryKey(configId);
        if (oldStorageEntity == null) {
            throw new UnexpectedException(BACKUP_ADD_CONFIG_FAIL);
        }
        OcpBackupStorageEntity newStorageEntity = ocpBackupStorage.convertToEntity();
        newStorageEntity.setId(oldStorageEntity.getId());
        // A row stored at version 3 is written as version 4.
        newStorageEntity.setVersion(oldStorageEntity.getVersion() + 1);
        // Creator is carried over, so an update never changes who created the config.
        newStorageEntity.setCreator(oldStorageEntity.getCreator());
        return newStorageEntity;
    }

    private OcpBackupStorageEntityExample buildExample(OcpBackupStorage ocpBackupStorage) {
        OcpBackupStorageEntity storageEntity = ocpBackupStorage.convertToEntity();
        OcpBackupStorageEntityExample entityExample = new OcpBackupStorageEntityExample();
        // Matches on the config name taken from the converted entity, the same value that the
        // insert or update writes.
        entityExample.createCriteria().andConfigNameEqualTo(storageEntity.getConfigName());
        return entityExample;
    }

    public List<OcpBackupStorage> getAvailableStorageConfigList() {
        // No criteria, so this returns every stored config, as getAllStorageConfig does.
        OcpBackupStorageEntityExample entityExample = new OcpBackupStorageEntityExample();
        List<OcpBackupStorageEntity> ocpBackupStorageEntities = ocpBackupStorageDao.selectByExample(entityExample);
        return ocpBackupStorageEntities.stream()
            .map(entity -> new OcpBackupStorage(entity))
            .collect(Collectors.toList());
    }

    public OcpBackupStorage getStorageConfigById(Long id) {
        OcpBackupStorageEntity ocpBackupStorageEntity = ocpBackupStorageDao.selectByPrimaryKey(id);
        // An unknown id fails as an invalid request parameter naming storageId instead of
        // returning null.
        ExceptionUtils.require(ocpBackupStorageEntity != null, BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
            "storageId");
        return new OcpBackupStorage(ocpBackupStorageEntity);
    }

    /**
     * Fills in a missing log storage mode by mutating the argument, and returns the saved config
     * it copied from, or null when nothing was loaded.
     */
    public ObBackupServiceStorageConfig normalizeLegacyLogStorage(ObBackupServiceStorageConfig storageConfig) {
        ExceptionUtils.require(storageConfig != null, BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
            "obBackupServiceStorageConfig");
        // A mode already set is left untouched and nothing is loaded.
        if (storageConfig.getLogStorageMode() != null) {
            return null;
        }
        // With no saved storage to consult, log backups default to the data storage.
        if (storageConfig.getStorageId() == null) {
            storageConfig.setLogStorageMode(LogStorageMode.SAME_AS_DATA);
            return null;
        }

        // An unknown storage id throws from getStorageConfigById.
        ObBackupServiceStorageConfig savedConfig =
            getStorageConfigById(storageConfig.getStorageId()).convertToObBackupServiceStorageConfig();
        // Only the log mode, log storage info and log alarm threshold are copied; the argument's
        // data storage fields stay as given.
        storageConfig.setLogStorageMode(savedConfig.getLogStorageMode());
        storageConfig.setLogBackupStorageBaseInfo(savedConfig.getLogBackupStorageBaseInfo());
        storageConfig.setLogAlarmStoragePercentageThreshold(savedConfig.getLogAlarmStoragePercentageThreshold());
        return savedConfig;
    }

    private OcpBackupStorageEntity preCheckStorageConfigAndNameForInsert(OcpBackupStorage ocpBackupStorage) {
        // Any existing row with this name blocks the insert, and the name is passed into the error
        // message.
        List<OcpBackupStorageEntity> entities = ocpBackupStorageDao.selectByExample(buildExample(ocpBackupStorage));
        if (CollectionUtils.isNotEmpty(entities)) {
            throw new UnexpectedException(
                BACKUP_CONFIG_STORAGE_NAME_EXISTED, ocpBackupStorage.getConfigName());
        }
        return ocpBackupStorage.convertToEntity();
    }

    public OcpBackupStorage createStorageConfig(OcpBackupStorage ocpBackupStorage, String userName) {
        OcpBackupStorageEntity storageEntity = preCheckStorageConfigAndNameForInsert(ocpBackupStorage);
        // New configs record the creating user and start at version 1.
        storageEntity.setCreator(userName);
        storageEntity.setVersion(1L);
        int affectNum = ocpBackupStorageDao.insertSelective(storageEntity);
        if (affectNum != 1) {
            throw new UnexpectedException(BACKUP_ADD_CONFIG_FAIL);
        }
        // Reads back by the id the entity holds after insertSelective, so the result reflects the
        // stored row.
        return new OcpBackupStorage(ocpBackupStorageDao.selectByPrimaryKey(storageEntity.getId()));
    }

    public int deleteById(Long configId) {
        // Returns the DAO's affected row count; a missing id is not treated as an error here.
        return ocpBackupStorageDao.deleteByPrimaryKey(configId);
    }

    /**
     * Null or SAME_AS_DATA returns the data storage object itself, INDEPENDENT returns a validated
     * log storage, and any other mode is rejected.
     */
    public ObBackupStorageBaseInfo resolveEffectiveLogStorage(ObBackupServiceStorageConfig storageConfig) {
        ExceptionUtils.require(storageConfig != null, BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
            "obBackupServiceStorageConfig");
        ObBackupStorageBaseInfo dataStorage = storageConfig.getObBackupStorageBaseInfo();
        ExceptionUtils.require(dataStorage != null, BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
            "obBackupStorageBaseInfo");
        LogStorageMode mode = storageConfig.getLogStorageMode();
        if (mode == null || mode == LogStorageMode.SAME_AS_DATA) {
            return dataStorage;
        }
        ExceptionUtils.require(mode == LogStorageMode.INDEPENDENT,
            BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
            "logStorageMode");
        ObBackupStorageBaseInfo logStorage = storageConfig.getLogBackupStorageBaseInfo();
        validateIndependentLogStorage(logStorage);
        // Runs after validation, so the log storage type and URL are known to be present.
        ExceptionUtils.require(!hasOverlappingStorageRoot(dataStorage, logStorage),
            BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
            "logBackupStorageBaseInfo.storageUrl");
        // Both storages pass through Jackson convertValue, and the data storage's custom backup
        // range list is then set on the log result, so log backups cover the same ranges as data
        // backups.
        ObBackupStorageBaseInfo effectiveLogStorage = JsonUtils.UNSAFE_OBJECT_MAPPER.convertValue(logStorage,
            ObBackupStorageBaseInfo.class);
        ObBackupStorageBaseInfo dataStorageCopy = JsonUtils.UNSAFE_OBJECT_MAPPER.convertValue(dataStorage,
            ObBackupStorageBaseInfo.class);
        effectiveLogStorage.setCustomBackupRangeList(dataStorageCopy.getCustomBackupRangeList());
        return effectiveLogStorage;
    }

    /**
     * Different storage types never overlap, and S3 storages whose two non-blank endpoints still
     * differ after normalizing never overlap; otherwise the roots are compared as paths.
     */
    private boolean hasOverlappingStorageRoot(ObBackupStorageBaseInfo dataStorage,
        ObBackupStorageBaseInfo logStorage) {
        BackupStorageType storageType = dataStorage.getBackupStorageType();
        if (storageType != logStorage.getBackupStorageType()) {
            return false;
        }
        if (storageType == BackupStorageType.BACKUP_STORAGE_S3
            && dataStorage.getS3AccessKey() != null
            && logStorage.getS3AccessKey() != null) {
            String dataEndpoint = normalizeEndpoint(dataStorage.getS3AccessKey().getEndpoint());
            String logEndpoint = normalizeEndpoint(logStorage.getS3AccessKey().getEndpoint());
            // A blank endpoint on either side cannot tell the targets apart, so the path
            // comparison still runs.
            if (StringUtils.isNotBlank(dataEndpoint)
                && StringUtils.isNotBlank(logEndpoint)
                && !StringUtils.equalsIgnoreCase(dataEndpoint, logEndpoint)) {
                return false;
            }
        }
        try {
            Path dataRoot = normalizeStorageRoot(dataStorage.getStorageUrl(), storageType);
            Path logRoot = normalizeStorageRoot(logStorage.getStorageUrl(), storageType);
            // Path.startsWith compares whole name elements, so data /backup and log /backup/log
            // overlap, but /backup/data and /backup/data2 do not.
            return dataRoot.startsWith(logRoot) || logRoot.startsWith(dataRoot);
        } catch (RuntimeException e) {
            // A storage URL that cannot be parsed as a path is treated as overlapping.
            return true;
        }
    }

    private String normalizeEndpoint(String endpoint) {
        String normalized = StringUtils.stripEnd(StringUtils.trim(endpoint), "/");
        // Blank input is returned as is and never reaches URI parsing.
        if (StringUtils.isBlank(normalized)) {
            return normalized;
        }
        try {
            URI uri = URI.create(StringUtils.contains(normalized, "://") ? normalized : "https://" + normalized)
                .normalize();
            // With no parsed host there are no parts to rebuild from, so the trimmed text is
            // compared instead.
            if (StringUtils.isBlank(uri.getHost())) {
                return normalized;
            }
            String scheme = StringUtils.lowerCase(uri.getScheme(), Locale.ROOT);
            String host = StringUtils.stripEnd(StringUtils.lowerCase(uri.getHost(), Locale.ROOT), ".");
            int port = uri.getPort();
            // Dropping default ports makes host:443 over https match the bare host, while a scheme
            // difference still counts as a different endpoint.
            if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) {
                port = -1;
            }
            String path = StringUtils.stripEnd(StringUtils.defaultString(uri.getPath()), "/");
            return scheme + "://" + host + (port < 0 ? "" : ":" + port) + path;
        } catch (IllegalArgumentException e) {
            return normalized;
        }
    }

    /**
     * For S3, leading and trailing slashes are stripped, so /bucket/data/ and bucket/data compare
     * equal; normalize() removes . and .. segments, so bucket/a/../b becomes bucket/b.
     */
    private Path normalizeStorageRoot(String storageUrl, BackupStorageType storageType) {
        String root = StringUtils.trim(storageUrl);
        if (storageType == BackupStorageType.BACKUP_STORAGE_S3) {
            root = StringUtils.strip(root, "/");
        }
        return Paths.get(root).normalize();
    }

    /**
     * Throws on the first failed check, and each error names the offending field.
     */
    private void validateIndependentLogStorage(ObBackupStorageBaseInfo logStorage) {
        ExceptionUtils.require(logStorage != null, BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
            "logBackupStorageBaseInfo");
        ExceptionUtils.require(logStorage.getBackupStorageType() != null,
            BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
            "logBackupStorageBaseInfo.backupStorageType");
        BackupStorageType logStorageType = logStorage.getBackupStorageType();
        // Only FILE and S3 are accepted as independent log targets.
        ExceptionUtils.require(
            logStorageType == BackupStorageType.BACKUP_STORAGE_FILE
                || logStorageType == BackupStorageType.BACKUP_STORAGE_S3,
            BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
            "logBackupStorageBaseInfo.backupStorageType");
        // FILE storage must carry no access key at all; S3 may carry only its S3 key, with the
        // OSS, COS and OBS keys absent.
        if (logStorageType == BackupStorageType.BACKUP_STORAGE_FILE) {
            ExceptionUtils.require(logStorage.getOssAccessKey() == null
                && logStorage.getCosAccessKey() == null
                && logStorage.getObsAccessKey() == null
                && logStorage.getS3AccessKey() == null,
                BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "logBackupStorageBaseInfo.*AccessKey");
        } else {
            ExceptionUtils.require(logStorage.getOssAccessKey() == null
                && logStorage.getCosAccessKey() == null
                && logStorage.getObsAccessKey() == null,
                BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "logBackupStorageBaseInfo.*AccessKey");
        }
        ExceptionUtils.require(StringUtils.isNotBlank(logStorage.getStorageUrl()),
            BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
            "logBackupStorageBaseInfo.storageUrl");
        // Any runtime failure from the storage info's own validation is rethrown as an invalid
        // parameter for logBackupStorageBaseInfo, with the original kept as the cause.
        try {
            logStorage.validate();
        } catch (RuntimeException e) {
            throw new UnexpectedException(e,
                BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "logBackupStorageBaseInfo");
        }
    }
}
