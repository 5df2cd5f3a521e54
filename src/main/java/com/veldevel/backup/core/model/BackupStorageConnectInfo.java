package com.veldevel.backup.core.model;

import com.veldevel.backup.core.enums.BackupStorageType;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * How to reach a backup destination from this server: its URI ("file:///data/backup",
 * "oss://bucket/dir?host=..."), storage type and the object storage credentials. Subclasses add
 * the hosts to reach it through.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class BackupStorageConnectInfo implements Cloneable {

    private static final String SCHEME_SEPARATOR = "://";
    private static final String ENDPOINT_PARAM = "host";
    private static final String ACCESS_KEY_ID_PARAM = "access_id";
    private static final String ACCESS_KEY_SECRET_PARAM = "access_key";
    private static final String APPID_PARAM = "appid";
    private static final String S3_REGION_PARAM = "s3_region";

    private BackupStorageType storageType;

    private String uri;

    private String endpoint;

    private String accessKeyId;

    @ToString.Exclude
    private String accessKeySecret;

    private String appId;

    private String bucket;

    private String region;

    private boolean supportCname;

    public static BackupStorageConnectInfo nfs(String uri) {
        return BackupStorageConnectInfo.builder()
                .storageType(BackupStorageType.BACKUP_STORAGE_FILE)
                .uri(uri)
                .build();
    }

    public static BackupStorageConnectInfo oss(String uri, String endpoint, String accessKeyId,
            String accessKeySecret) {
        return BackupStorageConnectInfo.builder()
                .storageType(BackupStorageType.BACKUP_STORAGE_OSS)
                .uri(uri)
                .endpoint(endpoint)
                .accessKeyId(accessKeyId)
                .accessKeySecret(accessKeySecret)
                .build();
    }

    /**
     * The URI without its scheme and query, e.g. "bucket/dir" for "oss://bucket/dir?host=h" and
     * "/data/backup/" for "file:///data/backup/".
     */
    public String getBareUrl() {
        String url = StringUtils.substringBefore(StringUtils.defaultString(uri), "?");
        if (url.contains(SCHEME_SEPARATOR)) {
            url = StringUtils.substringAfter(url, SCHEME_SEPARATOR);
        }
        return url;
    }

    /**
     * The bare URL without trailing slashes; a bare "/" stays "/".
     */
    public String getSanitizedBareUrl() {
        return stripTrailingSlash(getBareUrl());
    }

    /**
     * The URI without its query (and so without credentials) and without trailing slashes, scheme
     * kept, e.g. "oss://bucket/dir".
     */
    public String getSanitizedUrl() {
        return stripTrailingSlash(StringUtils.substringBefore(StringUtils.defaultString(uri), "?"));
    }

    /**
     * The bucket for object storage (the set bucket, else the first segment of the bare URL); for
     * file storage the first directory of the path.
     */
    public String getRootPath() {
        if (StringUtils.isNotEmpty(bucket)) {
            return bucket;
        }
        String bare = StringUtils.removeStart(getBareUrl(), "/");
        return StringUtils.substringBefore(bare, "/");
    }

    /**
     * The region as set, else the "s3_region" parameter of the URI's query.
     */
    public String getRegion() {
        if (StringUtils.isNotEmpty(region)) {
            return region;
        }
        return getQueryParam(S3_REGION_PARAM);
    }

    /**
     * The credentials in the query form a backup destination takes, e.g.
     * "host=E&access_id=I&access_key=K" (COS adds "appid", S3 "s3_region" when known). Empty for
     * file storage.
     */
    public String getFormattedCertificate() {
        if (storageType == null || storageType == BackupStorageType.BACKUP_STORAGE_FILE) {
            return "";
        }
        List<String> params = new ArrayList<>();
        params.add(ENDPOINT_PARAM + "=" + StringUtils.defaultString(endpoint));
        params.add(ACCESS_KEY_ID_PARAM + "=" + StringUtils.defaultString(accessKeyId));
        params.add(ACCESS_KEY_SECRET_PARAM + "=" + StringUtils.defaultString(accessKeySecret));
        if (storageType == BackupStorageType.BACKUP_STORAGE_COS) {
            params.add(APPID_PARAM + "=" + StringUtils.defaultString(appId));
        }
        if (storageType == BackupStorageType.BACKUP_STORAGE_S3 && StringUtils.isNotBlank(getRegion())) {
            params.add(S3_REGION_PARAM + "=" + getRegion());
        }
        return String.join("&", params);
    }

    /**
     * A copy of this connect info, of the same class and with the same hosts, that points at
     * another URI.
     */
    public BackupStorageConnectInfo withUri(String newUri) {
        BackupStorageConnectInfo copy = clone();
        copy.setUri(newUri);
        return copy;
    }

    /**
     * A plain copy of the storage part, without hosts, so the destination is read from this server
     * itself.
     */
    public BackupStorageConnectInfo asLocal() {
        return BackupStorageConnectInfo.builder()
                .storageType(storageType)
                .uri(uri)
                .endpoint(endpoint)
                .accessKeyId(accessKeyId)
                .accessKeySecret(accessKeySecret)
                .appId(appId)
                .bucket(bucket)
                .region(region)
                .supportCname(supportCname)
                .build();
    }

    @Override
    protected BackupStorageConnectInfo clone() {
        try {
            return (BackupStorageConnectInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private String getQueryParam(String name) {
        String query = StringUtils.substringAfter(StringUtils.defaultString(uri), "?");
        for (String pair : StringUtils.split(query, '&')) {
            if (StringUtils.equals(StringUtils.substringBefore(pair, "="), name)) {
                return StringUtils.substringAfter(pair, "=");
            }
        }
        return null;
    }

    private static String stripTrailingSlash(String url) {
        String result = url;
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
