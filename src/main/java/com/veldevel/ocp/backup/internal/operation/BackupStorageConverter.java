/*
 * Builds and parses the URI strings that describe a backup destination, with the object-storage
 * credentials carried as query parameters. The format methods start from an
 * ObBackupStorageBaseInfo, choose credential parameters by storage type, and then may append
 * custom backup range parameters, advanced configs or the addressing model, each joined with "?"
 * or "&" depending on whether a query already exists. The parse methods reverse this: they read
 * the scheme, host, path and query back into a new ObBackupStorageBaseInfo, using the same
 * parameter-name constants so that keys match in both directions. Every method is static and keeps
 * no state between calls.
 */
package com.veldevel.ocp.backup.internal.operation;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.CustomBackupNodeType;
import com.veldevel.ocp.backup.enums.CustomBackupType;
import com.veldevel.ocp.backup.internal.operation.model.ObBackupStorageDestInfo;
import com.veldevel.ocp.backup.model.dto.BackupAdvancedConfigInfo;
import com.veldevel.ocp.backup.model.dto.CosAccessKey;
import com.veldevel.ocp.backup.model.dto.CustomBackupRangeInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.backup.model.dto.ObsAccessKey;
import com.veldevel.ocp.backup.model.dto.OssAccessKey;
import com.veldevel.ocp.backup.model.dto.S3AccessKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class BackupStorageConverter {

    /**
     * Query parameter names written by the format methods and read by the parse methods; renaming
     * one breaks round trips with strings that were already stored.
     */
    private static final String ENDPOINT_URI_PARAM_NAME = "host";
    private static final String ACCESS_KEY_ID_URI_PARAM_NAME = "access_id";
    private static final String ACCESS_KEY_SECRET_URI_PARAM_NAME = "access_key";
    /**
     * Read only when parsing OSS destinations, as a fallback for the secret when access_key is
     * absent; the format methods never write it.
     */
    private static final String ACCESS_KEY_SECRET_ENCRYPT_URI_PARAM_NAME = "encrypt_key";
    private static final String APPID_URI_PARAM_NAME = "appid";
    private static final String S3_REGION_PARAM_NAME = "s3_region";
    private static final String ADDRESSING_MODEL_PARAM_NAME = "addressing_model";

    /**
     * Renders one advanced config as name=values, where the values are already comma-joined.
     */
    private static final String ADVANCED_CONFIGS_TEMPLATE = "%s=%s";
    private static final String COMMA = ",";

    /**
     * Returns null for a null storage; otherwise appends the credential query, then range
     * parameters, then advanced configs, in that order, so later parts see the "?" added by
     * earlier ones.
     */
    public static String formatBackupStorage(ObBackupStorageBaseInfo backupStorage, CustomBackupType backupType,
        boolean appendAdvancedConfig) {
        if (backupStorage == null) {
            return null;
        }
        String backupDest;
        ObjectStorageAccessKey accessKey = backupStorage.getObjectStorageAccessKey();
        // OSS and OBS emit the same three parameters (host, access_id, access_key) after the
        // sanitized complete storage URL.
        if (backupStorage.getBackupStorageType() == BackupStorageType.BACKUP_STORAGE_OSS) {
            String param = String.format("%s=%s&%s=%s&%s=%s", ENDPOINT_URI_PARAM_NAME, accessKey.getEndpoint(),
                ACCESS_KEY_ID_URI_PARAM_NAME, accessKey.getAccessKeyId(), ACCESS_KEY_SECRET_URI_PARAM_NAME,
                accessKey.getAccessKeySecret());
            backupDest = backupStorage.getSanitizedCompleteStorageUrl() + '?' + param;
        } else if (backupStorage.getBackupStorageType() == BackupStorageType.BACKUP_STORAGE_COS) {
            // COS needs the extra appid parameter on top of the common three.
            String param = String.format("%s=%s&%s=%s&%s=%s&%s=%s", ENDPOINT_URI_PARAM_NAME, accessKey.getEndpoint(),
                ACCESS_KEY_ID_URI_PARAM_NAME, accessKey.getAccessKeyId(), ACCESS_KEY_SECRET_URI_PARAM_NAME,
                accessKey.getAccessKeySecret(), APPID_URI_PARAM_NAME, accessKey.getAppId());
            backupDest = backupStorage.getSanitizedCompleteStorageUrl() + '?' + param;
        } else if (backupStorage.getBackupStorageType() == BackupStorageType.BACKUP_STORAGE_OBS) {
            String param = String.format("%s=%s&%s=%s&%s=%s", ENDPOINT_URI_PARAM_NAME, accessKey.getEndpoint(),
                ACCESS_KEY_ID_URI_PARAM_NAME, accessKey.getAccessKeyId(), ACCESS_KEY_SECRET_URI_PARAM_NAME,
                accessKey.getAccessKeySecret());
            backupDest = backupStorage.getSanitizedCompleteStorageUrl() + '?' + param;
        } else if (backupStorage.getBackupStorageType() == BackupStorageType.BACKUP_STORAGE_S3) {
            // s3_region is written only when the region is not blank, so an S3 destination without
            // a region ends with access_key.
            String param = StringUtils.isBlank(accessKey.getRegion())
                ? String.format("%s=%s&%s=%s&%s=%s", ENDPOINT_URI_PARAM_NAME, accessKey.getEndpoint(),
                ACCESS_KEY_ID_URI_PARAM_NAME, accessKey.getAccessKeyId(), ACCESS_KEY_SECRET_URI_PARAM_NAME,
                accessKey.getAccessKeySecret())
                : String.format("%s=%s&%s=%s&%s=%s&%s=%s", ENDPOINT_URI_PARAM_NAME, accessKey.getEndpoint(),
                    ACCESS_KEY_ID_URI_PARAM_NAME, accessKey.getAccessKeyId(), ACCESS_KEY_SECRET_URI_PARAM_NAME,
                    accessKey.getAccessKeySecret(), S3_REGION_PARAM_NAME, accessKey.getRegion());
            backupDest = backupStorage.getSanitizedCompleteStorageUrl() + '?' + param;
        } else {
            // Other storage types get the complete storage URL as it is, with no credential
            // parameters.
            backupDest = backupStorage.getCompleteStorageUrl();
        }
        // NONE and null both skip range parameters, which is what the formatSimple variants rely
        // on.
        if (backupType != null && !CustomBackupType.NONE.equals(backupType)) {
            backupDest = appendCustomBackupRangeParams(backupDest, backupStorage, backupType);
        }
        if (appendAdvancedConfig) {
            backupDest = appendBackupAdvancedConfigs(backupDest, backupStorage);
        }
        return backupDest;
    }

    /**
     * Credentials only: no range parameters and no advanced configs.
     */
    public static String formatSimpleBackupStorage(ObBackupStorageBaseInfo backupStorage) {
        return formatBackupStorage(backupStorage, CustomBackupType.NONE, false);
    }

    /**
     * Restore strings skip advanced configs, so only the addressing_model config, if present, is
     * added back on top of the simple form.
     */
    public static String formatRestoreBackupStorage(ObBackupStorageBaseInfo backupStorage) {
        return appendAddressingModel(formatSimpleBackupStorage(backupStorage), backupStorage);
    }

    public static String formatBackupStorage(ObBackupStorageBaseInfo backupStorage, ObBackupStorageDestInfo storageDest,
        CustomBackupType backupType, boolean appendAdvancedConfig) {
        if (backupStorage == null) {
            return null;
        }
        // The URL is changed on a copy so the caller's storage object keeps its original URL.
        ObBackupStorageBaseInfo tempBackupStorage = new ObBackupStorageBaseInfo();
        BeanUtils.copyProperties(backupStorage, tempBackupStorage);
        String storageUrl = String.join("/", backupStorage.getSanitizedStorageUrl(), storageDest.getClusterName(),
            String.valueOf(storageDest.getObClusterId()), "tenant_incarnation_1",
            String.valueOf(storageDest.getObTenantId()), storageDest.getFileType().getDirName());
        tempBackupStorage.setStorageUrl(storageUrl);
        return formatBackupStorage(tempBackupStorage, backupType, appendAdvancedConfig);
    }

    public static String formatSimpleBackupStorage(ObBackupStorageBaseInfo backupStorage,
        ObBackupStorageDestInfo storageDest) {
        return formatBackupStorage(backupStorage, storageDest, CustomBackupType.NONE, false);
    }

    public static String formatRestoreBackupStorage(ObBackupStorageBaseInfo backupStorage,
        ObBackupStorageDestInfo storageDest) {
        return appendAddressingModel(formatSimpleBackupStorage(backupStorage, storageDest), backupStorage);
    }

    /**
     * Same credentials as the given storage but pointed at tdeKeyUrl, formatted without range or
     * advanced parameters.
     */
    public static String formatTdeKeyBackupStorage(ObBackupStorageBaseInfo backupStorage, String tdeKeyUrl) {
        if (backupStorage == null) {
            return null;
        }
        ObBackupStorageBaseInfo tempBackupStorage = new ObBackupStorageBaseInfo();
        BeanUtils.copyProperties(backupStorage, tempBackupStorage);
        tempBackupStorage.setStorageUrl(tdeKeyUrl);
        return formatSimpleBackupStorage(tempBackupStorage);
    }

    /**
     * Returns the input unchanged when it is empty, when there is no storage or when there are no
     * advanced configs.
     */
    private static String appendAddressingModel(String backupDest, ObBackupStorageBaseInfo backupStorage) {
        if (StringUtils.isEmpty(backupDest) || backupStorage == null || CollectionUtils.isEmpty(backupStorage.getAdvancedConfigList())) {
            return backupDest;
        }
        // Uses the first non-null config named addressing_model that has values; its values are
        // comma-joined, e.g. values [a, b] yield "...&addressing_model=a,b".
        return backupStorage.getAdvancedConfigList()
            .stream()
            .filter(config -> config != null && ADDRESSING_MODEL_PARAM_NAME.equals(config.getName()))
            .filter(config -> CollectionUtils.isNotEmpty(config.getValues()))
            .findFirst()
            .map(config -> backupDest + (backupDest.contains("?") ?
                "&" : "?") + String.format("%s=%s", ADDRESSING_MODEL_PARAM_NAME, String.join(",", config.getValues())))
            .orElse(backupDest);
    }

    /**
     * An empty string yields an empty ObBackupStorageBaseInfo rather than null, unlike the format
     * methods, which return null for a null storage.
     */
    public static ObBackupStorageBaseInfo parseBackupStorage(String backupDest, CustomBackupType backupType) {
        if (StringUtils.isEmpty(backupDest)) {
            return new ObBackupStorageBaseInfo();
        }
        UriComponents uri = UriComponentsBuilder.fromUriString(backupDest).build();
        // The URI scheme selects the storage type, so the string must start with a scheme that
        // BackupStorageType knows.
        BackupStorageType storageType = BackupStorageType.fromValue(uri.getScheme());

        // Scheme and query are dropped here; the stored URL is host plus path only.
        String storageUrl = uri.getHost() + uri.getPath();
        ObBackupStorageBaseInfo backupStorage = new ObBackupStorageBaseInfo();
        backupStorage.setBackupStorageType(storageType);
        backupStorage.setStorageUrl(storageUrl);
        if (storageType == BackupStorageType.BACKUP_STORAGE_OSS) {
            MultiValueMap<String, String> queryParams = uri.getQueryParams();
            // The secret is taken from access_key and, only when that is missing, from
            // encrypt_key; COS, OBS and S3 read access_key alone.
            OssAccessKey ossAccessKey = OssAccessKey.builder()
                .endpoint(queryParams.getFirst(ENDPOINT_URI_PARAM_NAME))
                .accessKeyId(queryParams.getFirst(ACCESS_KEY_ID_URI_PARAM_NAME))
                .accessKeySecret(Optional.ofNullable(queryParams.getFirst(ACCESS_KEY_SECRET_URI_PARAM_NAME)).orElse(queryParams.getFirst(ACCESS_KEY_SECRET_ENCRYPT_URI_PARAM_NAME)))
                .build();
            backupStorage.setOssAccessKey(ossAccessKey);
        } else if (storageType == BackupStorageType.BACKUP_STORAGE_COS) {
            MultiValueMap<String, String> queryParams = uri.getQueryParams();
            CosAccessKey cosAccessKey = CosAccessKey.builder()
                .endpoint(queryParams.getFirst(ENDPOINT_URI_PARAM_NAME))
                .accessKeyId(queryParams.getFirst(ACCESS_KEY_ID_URI_PARAM_NAME))
                .accessKeySecret(queryParams.getFirst(ACCESS_KEY_SECRET_URI_PARAM_NAME))
                .appId(queryParams.getFirst(APPID_URI_PARAM_NAME))
                .build();
            backupStorage.setCosAccessKey(cosAccessKey);
        } else if (storageType == BackupStorageType.BACKUP_STORAGE_OBS) {
            MultiValueMap<String, String> queryParams = uri.getQueryParams();
            ObsAccessKey obsAccessKey = ObsAccessKey.builder()
                .endpoint(queryParams.getFirst(ENDPOINT_URI_PARAM_NAME))
                .accessKeyId(queryParams.getFirst(ACCESS_KEY_ID_URI_PARAM_NAME))
                .accessKeySecret(queryParams.getFirst(ACCESS_KEY_SECRET_URI_PARAM_NAME))
                .build();
            backupStorage.setObsAccessKey(obsAccessKey);
        } else if (storageType == BackupStorageType.BACKUP_STORAGE_S3) {
            MultiValueMap<String, String> queryParams = uri.getQueryParams();
            S3AccessKey s3AccessKey = S3AccessKey.builder()
                .region(queryParams.getFirst(S3_REGION_PARAM_NAME))
                .endpoint(queryParams.getFirst(ENDPOINT_URI_PARAM_NAME))
                .accessKeyId(queryParams.getFirst(ACCESS_KEY_ID_URI_PARAM_NAME))
                .accessKeySecret(queryParams.getFirst(ACCESS_KEY_SECRET_URI_PARAM_NAME))
                .build();
            backupStorage.setS3AccessKey(s3AccessKey);
        }
        // The range list is set only when range parameters were found, and then holds exactly one
        // entry.
        CustomBackupRangeInfo rangeInfo = parseCustomBackupRangeInfo(uri.getQueryParams(), backupType);
        if (rangeInfo != null) {
            backupStorage.setCustomBackupRangeList(Collections.singletonList(rangeInfo));
        }
        return backupStorage;
    }

    /**
     * Returns null for an empty string; otherwise parses only the query and ignores the storage
     * type.
     */
    public static CustomBackupRangeInfo parseCustomBackupRangeInfo(String backupDest, CustomBackupType backupType) {
        if (StringUtils.isEmpty(backupDest)) {
            return null;
        }
        UriComponents uri = UriComponentsBuilder.fromUriString(backupDest).build();
        MultiValueMap<String, String> queryParams = uri.getQueryParams();
        return parseCustomBackupRangeInfo(queryParams, backupType);
    }

    /**
     * Returns null when the type is null or NONE, when the query is empty, or when none of the
     * three node keys is present.
     */
    private static CustomBackupRangeInfo parseCustomBackupRangeInfo(MultiValueMap<String, String> queryParams,
        CustomBackupType backupType) {
        if (backupType == null || CustomBackupType.NONE.equals(backupType)) {
            return null;
        }
        if (MapUtils.isEmpty(queryParams)) {
            return null;
        }
        CustomBackupRangeInfo rangeInfo = new CustomBackupRangeInfo();
        rangeInfo.setBackupType(backupType);
        // The keys are checked in a fixed order, ZONE before IDC before REGION, so when several
        // are present only the first found is used, and only its first value.
        if (queryParams.containsKey(CustomBackupNodeType.ZONE.getKey())) {
            rangeInfo.setNodeType(CustomBackupNodeType.ZONE);
            String zoneValues = queryParams.getFirst(CustomBackupNodeType.ZONE.getKey());
            rangeInfo.setNodeList(parseCustomBackupNodeList(zoneValues));
        } else if (queryParams.containsKey(CustomBackupNodeType.IDC.getKey())) {
            rangeInfo.setNodeType(CustomBackupNodeType.IDC);
            String idcValues = queryParams.getFirst(CustomBackupNodeType.IDC.getKey());
            rangeInfo.setNodeList(parseCustomBackupNodeList(idcValues));
        } else if (queryParams.containsKey(CustomBackupNodeType.REGION.getKey())) {
            rangeInfo.setNodeType(CustomBackupNodeType.REGION);
            String regionValues = queryParams.getFirst(CustomBackupNodeType.REGION.getKey());
            rangeInfo.setNodeList(parseCustomBackupNodeList(regionValues));
        } else {
            return null;
        }
        return rangeInfo;
    }

    /**
     * Splits on ";", e.g. "z1;z2" gives [z1, z2]; the list from Arrays.asList is fixed-size, so
     * callers cannot add to it.
     */
    private static List<String> parseCustomBackupNodeList(String customBackupNodeList) {
        if (StringUtils.isEmpty(customBackupNodeList)) {
            return Collections.emptyList();
        }
        return Arrays.asList(customBackupNodeList.split(";"));
    }

    public static String getUserSetPath(String currentDest) {
        if (currentDest != null && currentDest.contains("incarnation_1")) {
            int last5OrdinalIndex = StringUtils.lastOrdinalIndexOf(currentDest, "/", 5);
            // lastOrdinalIndexOf gives -1 when there are fewer than five slashes, and in that case
            // the string is returned unchanged.
            if (last5OrdinalIndex > 0) {
                return currentDest.substring(0, last5OrdinalIndex);
            }
            return currentDest;
        }
        return currentDest;
    }

    /**
     * Leaves the destination unchanged when the type is NONE or null, the destination is empty, or
     * the storage produces no range parameters.
     */
    private static String appendCustomBackupRangeParams(String backupDest, ObBackupStorageBaseInfo backupStorage,
        CustomBackupType backupType) {
        if (backupType == null || CustomBackupType.NONE.equals(backupType)) {
            return backupDest;
        }
        if (StringUtils.isEmpty(backupDest)) {
            return backupDest;
        }
        String customBackupRangeParams = backupStorage.getCustomBackupRangeParams(backupType);
        if (StringUtils.isEmpty(customBackupRangeParams)) {
            return backupDest;
        }
        UriComponents uri = UriComponentsBuilder.fromUriString(backupDest).build();
        MultiValueMap<String, String> beforeParams = uri.getQueryParams();
        // The separator is chosen by parsing the query: an empty query means "?" starts it,
        // otherwise "&" extends it.
        String separator = MapUtils.isEmpty(beforeParams) ? "?" : "&";
        return backupDest + separator + customBackupRangeParams;
    }

    /**
     * Appends every advanced config, unlike appendAddressingModel, which picks out one config by
     * name.
     */
    private static String appendBackupAdvancedConfigs(String backupDest, ObBackupStorageBaseInfo backupStorage) {
        if (backupStorage == null || CollectionUtils.isEmpty(backupStorage.getAdvancedConfigList())
            || StringUtils.isEmpty(backupDest)) {
            return backupDest;
        }
        List<BackupAdvancedConfigInfo> advancedConfigs = backupStorage.getAdvancedConfigList();
        // Configs are joined with "&", e.g. [x: [a, b], y: [c]] becomes "x=a,b&y=c".
        String appendParams = advancedConfigs.stream()
            .map(config -> String.format(ADVANCED_CONFIGS_TEMPLATE,
                config.getName(), String.join(COMMA, config.getValues())))
            .collect(Collectors.joining("&"));
        // A plain "?" check is used here, not URI parsing, to decide whether a query already
        // exists.
        String separator = backupDest.contains("?") ? "&" : "?";
        return backupDest + separator + appendParams;
    }
}
