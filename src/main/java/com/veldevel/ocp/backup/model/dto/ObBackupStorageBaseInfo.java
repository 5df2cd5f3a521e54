package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.CustomBackupType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Where backups are stored: the storage type, its URL without scheme, the access key of an object
 * storage (held in the field of its kind), and the custom ranges and advanced settings of the
 * destination.
 */
@Data
@Builder
@With
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObBackupStorageBaseInfo {

    private static final String PATH_SEPARATOR = "/";

    private BackupStorageType backupStorageType;

    private String storageUrl;

    private OssAccessKey ossAccessKey;

    private CosAccessKey cosAccessKey;

    private ObsAccessKey obsAccessKey;

    private S3AccessKey s3AccessKey;

    private List<CustomBackupRangeInfo> customBackupRangeList;

    /**
     * Empty, not null, when none are set: readers stream over it.
     */
    @Builder.Default
    private List<BackupAdvancedConfigInfo> advancedConfigList = new ArrayList<>();

    /**
     * The access key of the current storage type, or null for file storage or an unset type.
     */
    @JsonIgnore
    public ObjectStorageAccessKey getObjectStorageAccessKey() {
        if (backupStorageType == null) {
            return null;
        }
        switch (backupStorageType) {
            case BACKUP_STORAGE_OSS:
                return ossAccessKey;
            case BACKUP_STORAGE_COS:
                return cosAccessKey;
            case BACKUP_STORAGE_OBS:
                return obsAccessKey;
            case BACKUP_STORAGE_S3:
                return s3AccessKey;
            default:
                return null;
        }
    }

    /**
     * Stores the key in the field of the current storage type, copied into that kind when it is
     * another one. Does nothing for file storage or an unset type.
     */
    @JsonIgnore
    public void setObjectStorageAccessKey(ObjectStorageAccessKey accessKey) {
        if (backupStorageType == null) {
            return;
        }
        switch (backupStorageType) {
            case BACKUP_STORAGE_OSS:
                ossAccessKey = accessKey == null || accessKey instanceof OssAccessKey ? (OssAccessKey) accessKey
                    : new OssAccessKey(accessKey.getEndpoint(), accessKey.getAccessKeyId(),
                        accessKey.getAccessKeySecret());
                break;
            case BACKUP_STORAGE_COS:
                cosAccessKey = accessKey == null || accessKey instanceof CosAccessKey ? (CosAccessKey) accessKey
                    : new CosAccessKey(accessKey.getEndpoint(), accessKey.getAccessKeyId(),
                        accessKey.getAccessKeySecret(), accessKey.getAppId());
                break;
            case BACKUP_STORAGE_OBS:
                obsAccessKey = accessKey == null || accessKey instanceof ObsAccessKey ? (ObsAccessKey) accessKey
                    : new ObsAccessKey(accessKey.getEndpoint(), accessKey.getAccessKeyId(),
                        accessKey.getAccessKeySecret());
                break;
            case BACKUP_STORAGE_S3:
                s3AccessKey = accessKey == null || accessKey instanceof S3AccessKey ? (S3AccessKey) accessKey
                    : new S3AccessKey(accessKey.getRegion(), accessKey.getEndpoint(), accessKey.getAccessKeyId(),
                        accessKey.getAccessKeySecret());
                break;
            default:
                break;
        }
    }

    @JsonIgnore
    public boolean isNfs() {
        return backupStorageType == BackupStorageType.BACKUP_STORAGE_FILE;
    }

    @JsonIgnore
    public boolean isCos() {
        return backupStorageType == BackupStorageType.BACKUP_STORAGE_COS;
    }

    @JsonIgnore
    public boolean isObs() {
        return backupStorageType == BackupStorageType.BACKUP_STORAGE_OBS;
    }

    @JsonIgnore
    public boolean isS3() {
        return backupStorageType == BackupStorageType.BACKUP_STORAGE_S3;
    }

    /**
     * The storage URL trimmed and without trailing '/', e.g. " bucket/dir/ " gives "bucket/dir".
     * A file storage root "/" stays "/".
     */
    @JsonIgnore
    public String getSanitizedStorageUrl() {
        String url = StringUtils.trim(storageUrl);
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        String stripped = StringUtils.stripEnd(url, PATH_SEPARATOR);
        return stripped.isEmpty() ? PATH_SEPARATOR : stripped;
    }

    /**
     * The storage URL with the scheme prefix of its type, e.g. "oss://bucket/dir/".
     */
    @JsonIgnore
    public String getCompleteStorageUrl() {
        return prefix() + StringUtils.defaultString(storageUrl);
    }

    /**
     * The sanitized storage URL with the scheme prefix of its type, e.g. "oss://bucket/dir".
     */
    @JsonIgnore
    public String getSanitizedCompleteStorageUrl() {
        return prefix() + StringUtils.defaultString(getSanitizedStorageUrl());
    }

    /**
     * The sanitized complete URL ending with exactly one '/', e.g. "oss://bucket/dir/".
     */
    @JsonIgnore
    public String getCompleteStorageUrlWithSuffixSplitter() {
        String url = getSanitizedCompleteStorageUrl();
        return url.endsWith(PATH_SEPARATOR) ? url : url + PATH_SEPARATOR;
    }

    /**
     * A listed file or directory of this storage as a complete URL: the scheme prefix of the type is
     * put before it unless it already has it, e.g. "bucket/dir/f" gives "oss://bucket/dir/f".
     */
    public String getCompleteStorageCollectUrl(String file) {
        String prefix = prefix();
        if (file == null || StringUtils.startsWith(file, prefix)) {
            return file;
        }
        return prefix + file;
    }

    /**
     * The custom range for the given backup type, or null when none is set.
     */
    public CustomBackupRangeInfo getCustomBackupRangeInfo(CustomBackupType backupType) {
        if (backupType == null || CollectionUtils.isEmpty(customBackupRangeList)) {
            return null;
        }
        return customBackupRangeList.stream()
            .filter(range -> range != null && range.getBackupType() == backupType)
            .findFirst()
            .orElse(null);
    }

    /**
     * The range of the given type as a destination parameter "key=n1;n2", e.g. "zone=z1;z2", or
     * null when there is no such range or it names no node type.
     */
    public String getCustomBackupRangeParams(CustomBackupType backupType) {
        CustomBackupRangeInfo rangeInfo = getCustomBackupRangeInfo(backupType);
        if (rangeInfo == null || rangeInfo.getNodeType() == null) {
            return null;
        }
        List<String> nodeList = rangeInfo.getNodeList();
        return rangeInfo.getNodeType().getKey() + "="
            + (nodeList == null ? "" : String.join(";", nodeList));
    }

    /**
     * True when both point at the same destination of the same account: type, sanitized URL and
     * the access key's endpoint, id, appId and region are compared, trimmed. The secret, ranges
     * and advanced settings are not compared.
     */
    public boolean equalsAfterSanitized(ObBackupStorageBaseInfo other) {
        if (other == null) {
            return false;
        }
        if (backupStorageType != other.getBackupStorageType()
            || !Objects.equals(getSanitizedStorageUrl(), other.getSanitizedStorageUrl())) {
            return false;
        }
        ObjectStorageAccessKey key = getObjectStorageAccessKey();
        ObjectStorageAccessKey otherKey = other.getObjectStorageAccessKey();
        if (key == null || otherKey == null) {
            return key == null && otherKey == null;
        }
        return Objects.equals(StringUtils.stripEnd(StringUtils.trim(key.getEndpoint()), PATH_SEPARATOR),
            StringUtils.stripEnd(StringUtils.trim(otherKey.getEndpoint()), PATH_SEPARATOR))
            && Objects.equals(StringUtils.trim(key.getAccessKeyId()), StringUtils.trim(otherKey.getAccessKeyId()))
            && Objects.equals(StringUtils.trim(key.getAppId()), StringUtils.trim(otherKey.getAppId()))
            && Objects.equals(StringUtils.trim(key.getRegion()), StringUtils.trim(otherKey.getRegion()));
    }

    /**
     * Checks that the type and URL are set and that an object storage has an access key with an
     * endpoint and an access key id. Throws NullPointerException or IllegalArgumentException.
     */
    public void validate() {
        Validate.notNull(backupStorageType, "backupStorageType is null");
        Validate.notBlank(storageUrl, "storageUrl is blank");
        if (isNfs()) {
            return;
        }
        ObjectStorageAccessKey accessKey = getObjectStorageAccessKey();
        Validate.notNull(accessKey, "access key of %s storage is null", backupStorageType);
        Validate.notBlank(accessKey.getEndpoint(), "endpoint is blank");
        Validate.notBlank(accessKey.getAccessKeyId(), "accessKeyId is blank");
    }

    /**
     * Trims the URL and the fields of the access key in place.
     */
    public void trim() {
        storageUrl = StringUtils.trim(storageUrl);
        ObjectStorageAccessKey accessKey = getObjectStorageAccessKey();
        if (accessKey != null) {
            accessKey.trim();
        }
    }

    /**
     * A copy whose access key and lists are copies too, so changing it leaves this one as it is.
     */
    public ObBackupStorageBaseInfo copy() {
        return new ObBackupStorageBaseInfo(backupStorageType, storageUrl,
            ossAccessKey == null ? null : new OssAccessKey(ossAccessKey.getEndpoint(), ossAccessKey.getAccessKeyId(),
                ossAccessKey.getAccessKeySecret()),
            cosAccessKey == null ? null : new CosAccessKey(cosAccessKey.getEndpoint(), cosAccessKey.getAccessKeyId(),
                cosAccessKey.getAccessKeySecret(), cosAccessKey.getAppId()),
            obsAccessKey == null ? null : new ObsAccessKey(obsAccessKey.getEndpoint(), obsAccessKey.getAccessKeyId(),
                obsAccessKey.getAccessKeySecret()),
            s3AccessKey == null ? null : new S3AccessKey(s3AccessKey.getRegion(), s3AccessKey.getEndpoint(),
                s3AccessKey.getAccessKeyId(), s3AccessKey.getAccessKeySecret()),
            customBackupRangeList == null ? null : new ArrayList<>(customBackupRangeList),
            advancedConfigList == null ? null : new ArrayList<>(advancedConfigList));
    }

    private String prefix() {
        return backupStorageType == null ? "" : StringUtils.defaultString(backupStorageType.getPrefix());
    }
}
