/*
 * Moves a backup storage between its stored row and the objects the backup service uses. The
 * entity constructor parses the row's JSON columns and decrypts access keys through
 * toStorageBaseInfo, while convertToEntity serializes the lists and encrypts keys through
 * encryptedAccessKeyJson. The config constructor and the two convert methods carry the storage
 * fields to and from ObBackupStorageConfig, leaving out version, creator and times. Log storage
 * fields are read only when the mode is INDEPENDENT, and written only when the mode is INDEPENDENT
 * and a log storage info is set.
 */
package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.entity.OcpBackupStorageEntity;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.utils.BackupCryptoUtils;
import com.veldevel.ocp.common.json.JsonUtils;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * A backup storage as kept in metadb: the data storage with its alarm threshold and the log storage
 * settings. Access keys are held decrypted here and are encrypted again by {@link #convertToEntity()}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupStorage {

    private Long id;

    private String configName;

    private ObBackupStorageBaseInfo obBackupStorageBaseInfo;

    private Long alarmStoragePercentageThreshold;

    private LogStorageMode logStorageMode;

    private ObBackupStorageBaseInfo logBackupStorageBaseInfo;

    private Long logAlarmStoragePercentageThreshold;

    private Long version;

    private String creator;

    private Date createTime;

    private Date updateTime;

    /**
     * Reads a stored row, decrypting its access keys. A row without a log storage mode keeps logs
     * with the data.
     */
    public OcpBackupStorage(OcpBackupStorageEntity entity) {
        this.id = entity.getId();
        this.configName = entity.getConfigName();
        this.version = entity.getVersion();
        this.creator = entity.getCreator();
        this.createTime = entity.getCreateTime();
        this.updateTime = entity.getUpdateTime();
        // toStorageBaseInfo always returns a new object, so the custom range list below can be
        // attached without a null check.
        this.obBackupStorageBaseInfo = toStorageBaseInfo(entity.getStorageType(), entity.getStorageUrl(),
            entity.getOssAccessInfoJson(), entity.getAdvancedConfigListJson());
        // Custom ranges come from their own column and are attached to the data storage info only.
        if (StringUtils.isNotEmpty(entity.getCustomBackupRangeListJson())) {
            this.obBackupStorageBaseInfo.setCustomBackupRangeList(
                JsonUtils.toCollection(entity.getCustomBackupRangeListJson(), CustomBackupRangeInfo.class));
        }
        this.alarmStoragePercentageThreshold = entity.getAlarmPercentageThreshold();
        // An empty column is read as SAME_AS_DATA; any other text must exactly match an enum
        // constant name, or valueOf throws IllegalArgumentException.
        this.logStorageMode = StringUtils.isEmpty(entity.getLogStorageMode()) ? LogStorageMode.SAME_AS_DATA
            : LogStorageMode.valueOf(entity.getLogStorageMode());
        // For SAME_AS_DATA the log info and log threshold stay null, even if the row has log
        // columns filled.
        if (this.logStorageMode == LogStorageMode.INDEPENDENT) {
            this.logBackupStorageBaseInfo = toStorageBaseInfo(entity.getLogStorageType(), entity.getLogStorageUrl(),
                entity.getLogOssAccessInfoJson(), entity.getLogAdvancedConfigListJson());
            this.logAlarmStoragePercentageThreshold = entity.getLogAlarmPercentageThreshold();
        }
    }

    /**
     * Takes the storage settings of a request or a strategy config; its id is the config's
     * storage id.
     */
    public OcpBackupStorage(ObBackupStorageConfig storageConfig) {
        // The base infos are assigned, not copied, so later changes to them here are also seen
        // through the config.
        this.id = storageConfig.getStorageId();
        this.configName = storageConfig.getConfigName();
        this.obBackupStorageBaseInfo = storageConfig.getObBackupStorageBaseInfo();
        this.alarmStoragePercentageThreshold = storageConfig.getAlarmStoragePercentageThreshold();
        this.logStorageMode = storageConfig.getLogStorageMode();
        this.logBackupStorageBaseInfo = storageConfig.getLogBackupStorageBaseInfo();
        this.logAlarmStoragePercentageThreshold = storageConfig.getLogAlarmStoragePercentageThreshold();
    }

    /**
     * The type of the data storage, or null when there is none.
     */
    @JsonIgnore
    public BackupStorageType getBackupStorageType() {
        return obBackupStorageBaseInfo == null ? null : obBackupStorageBaseInfo.getBackupStorageType();
    }

    /**
     * The access key of the data storage, or null for file storage.
     */
    @JsonIgnore
    public ObjectStorageAccessKey getObjectStorageAccessKey() {
        // Lets callers read the key without first checking for a missing storage info.
        return obBackupStorageBaseInfo == null ? null : obBackupStorageBaseInfo.getObjectStorageAccessKey();
    }

    /**
     * The row to store, with access keys encrypted. Log columns are written only for an
     * independent log storage; otherwise the mode is stored as SAME_AS_DATA with empty log columns.
     */
    public OcpBackupStorageEntity convertToEntity() {
        // createTime and updateTime are not copied onto the entity.
        OcpBackupStorageEntity entity = new OcpBackupStorageEntity();
        entity.setId(id);
        entity.setConfigName(configName);
        entity.setVersion(version);
        entity.setCreator(creator);
        // Without a data storage info the storage type, url, key and list columns stay unset.
        if (obBackupStorageBaseInfo != null) {
            BackupStorageType type = obBackupStorageBaseInfo.getBackupStorageType();
            // The enum's value string is stored, which toStorageBaseInfo turns back into the enum
            // through fromValue.
            entity.setStorageType(type == null ? null : type.getValue());
            entity.setStorageUrl(obBackupStorageBaseInfo.getStorageUrl());
            entity.setOssAccessInfoJson(encryptedAccessKeyJson(obBackupStorageBaseInfo));
            // A null list stays null rather than becoming an empty JSON array, so reading the row
            // back leaves the list unset.
            entity.setAdvancedConfigListJson(obBackupStorageBaseInfo.getAdvancedConfigList() == null ? null
                : JsonUtils.toJson(obBackupStorageBaseInfo.getAdvancedConfigList()));
            entity.setCustomBackupRangeListJson(obBackupStorageBaseInfo.getCustomBackupRangeList() == null ? null
                : JsonUtils.toJson(obBackupStorageBaseInfo.getCustomBackupRangeList()));
        }
        entity.setAlarmPercentageThreshold(alarmStoragePercentageThreshold);
        // A missing mode is stored as SAME_AS_DATA, matching how the entity constructor reads an
        // empty column.
        LogStorageMode mode = logStorageMode == null ? LogStorageMode.SAME_AS_DATA : logStorageMode;
        entity.setLogStorageMode(mode.name());
        // An INDEPENDENT mode with no log info still stores the mode name, but leaves every log
        // column and the log threshold unset.
        if (mode == LogStorageMode.INDEPENDENT && logBackupStorageBaseInfo != null) {
            BackupStorageType logType = logBackupStorageBaseInfo.getBackupStorageType();
            entity.setLogStorageType(logType == null ? null : logType.getValue());
            entity.setLogStorageUrl(logBackupStorageBaseInfo.getStorageUrl());
            entity.setLogOssAccessInfoJson(encryptedAccessKeyJson(logBackupStorageBaseInfo));
            entity.setLogAdvancedConfigListJson(logBackupStorageBaseInfo.getAdvancedConfigList() == null ? null
                : JsonUtils.toJson(logBackupStorageBaseInfo.getAdvancedConfigList()));
            // The log threshold is written only in this branch, so it is dropped whenever logs
            // share the data storage.
            entity.setLogAlarmPercentageThreshold(logAlarmStoragePercentageThreshold);
        }
        return entity;
    }

    /**
     * Both converters pass on the storage fields but not version, creator or times, and the config
     * holds the same base info objects as this storage.
     */
    public ObBackupStorageConfig convertToObBackupStorageConfig() {
        return new ObBackupStorageConfig(this);
    }

    public ObBackupServiceStorageConfig convertToObBackupServiceStorageConfig() {
        return new ObBackupServiceStorageConfig(new ObBackupStorageConfig(this));
    }

    /**
     * Builds one storage info from a row's type, url and JSON columns, for the data columns and
     * the log columns alike; an empty key or list column leaves that part unset.
     */
    private static ObBackupStorageBaseInfo toStorageBaseInfo(String storageType, String storageUrl,
        String accessInfoJson, String advancedConfigListJson) {
        ObBackupStorageBaseInfo storage = new ObBackupStorageBaseInfo();
        storage.setBackupStorageType(BackupStorageType.fromValue(storageType));
        storage.setStorageUrl(storageUrl);
        if (StringUtils.isNotEmpty(accessInfoJson)) {
            ObjectStorageAccessKey accessKey = JsonUtils.fromJson(accessInfoJson, ObjectStorageAccessKey.class);
            // Keys are held decrypted in memory, and key JSON that parses to null leaves the key
            // unset.
            storage.setObjectStorageAccessKey(accessKey == null ? null : BackupCryptoUtils.decrypt(accessKey));
        }
        if (StringUtils.isNotEmpty(advancedConfigListJson)) {
            storage.setAdvancedConfigList(
                JsonUtils.toCollection(advancedConfigListJson, BackupAdvancedConfigInfo.class));
        }
        return storage;
    }

    /**
     * Encrypts the key before serializing it, so the column receives the encrypted form; a storage
     * without a key gives null.
     */
    private static String encryptedAccessKeyJson(ObBackupStorageBaseInfo storage) {
        ObjectStorageAccessKey accessKey = storage.getObjectStorageAccessKey();
        return accessKey == null ? null : JsonUtils.unsafeToJson(BackupCryptoUtils.encrypt(accessKey));
    }
}
