/*
 * Decides whether a requested backup destination, its advanced settings or its custom backup range
 * already match the current destination string. Destinations are parsed into
 * ObBackupStorageBaseInfo by BackupStorageConverter with CustomBackupType.NONE and compared with
 * equalsAfterSanitized. The overload taking advanced configs adds a check of selected URI query
 * parameters on top of that base match. All methods are static and keep no state.
 */
package com.veldevel.ocp.backup.internal.operation;

import com.veldevel.ocp.backup.enums.CustomBackupType;
import com.veldevel.ocp.backup.model.dto.BackupAdvancedConfigInfo;
import com.veldevel.ocp.backup.model.dto.CustomBackupRangeInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public class BackupStorageComparator {
    /**
     * Parses the new destination first, then hands off to the overload that takes parsed storage.
     */
    public static boolean isBackupDestinationAlreadySet(String currentDest, String newDest) {
        ObBackupStorageBaseInfo backupStorage = BackupStorageConverter.parseBackupStorage(newDest,
            CustomBackupType.NONE);
        return isBackupDestinationAlreadySet(currentDest, backupStorage);
    }

    /**
     * The base destinations must match first; then, for every advanced config name, the new
     * destination must carry that query parameter and its values must equal the current ones. For
     * config "a", current "...?a=1" and new "...?a=1" match, but a new destination without "a"
     * fails even when the current one also lacks it.
     */
    @SuppressWarnings("deprecation")
    public static boolean isBackupDestinationAlreadySet(String currentDest, String newDest,
        List<BackupAdvancedConfigInfo> advancedConfigList) {
        if (!isBackupDestinationAlreadySet(currentDest, newDest)) {
            return false;
        }
        // A null or empty config list means only the base destination decides the result.
        if (CollectionUtils.isEmpty(advancedConfigList)) {
            return true;
        }
        MultiValueMap<String, String> currentParams =
            UriComponentsBuilder.fromUriString(currentDest).build().getQueryParams();
        MultiValueMap<String, String> newParams =
            UriComponentsBuilder.fromUriString(newDest).build().getQueryParams();
        return advancedConfigList.stream().allMatch(
            config -> newParams.containsKey(config.getName()) && ObjectUtils.equals(currentParams.get(config.getName()),
                newParams.get(config.getName())));
    }

    public static boolean isBackupDestinationAlreadySet(String currentDest, ObBackupStorageBaseInfo backupStorage) {
        // A null or empty current destination counts as not set, so no parsing or comparison
        // happens.
        if (StringUtils.isEmpty(currentDest)) {
            return false;
        }
        ObBackupStorageBaseInfo currentBackupStorage =
            BackupStorageConverter.parseBackupStorage(currentDest, CustomBackupType.NONE);
        return currentBackupStorage.equalsAfterSanitized(backupStorage);
    }

    /**
     * Compares the range carried by the requested storage with the range parsed from the current
     * destination for the same type; ObjectUtils.equals is null-safe, so two null ranges count as
     * equal.
     */
    public static boolean isCustomBackupRangeAlreadySet(String currentDest, ObBackupStorageBaseInfo backupStorage,
        CustomBackupType backupType) {
        CustomBackupRangeInfo newBackupRange = backupStorage.getCustomBackupRangeInfo(backupType);
        CustomBackupRangeInfo currentBackupRange =
            BackupStorageConverter.parseCustomBackupRangeInfo(currentDest, backupType);
        return ObjectUtils.equals(currentBackupRange, newBackupRange);
    }
}
