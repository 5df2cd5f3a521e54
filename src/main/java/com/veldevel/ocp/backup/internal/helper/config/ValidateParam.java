/*
 * Current conditions that validate compares each restriction against.
 */
package com.veldevel.ocp.backup.internal.helper.config;

import com.veldevel.backup.core.enums.BackupStorageType;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ValidateParam {

    private String version;
    private BackupStorageType storageType;
    /**
     * Maps a config name to its selected values, for dependency checks.
     */
    private Map<String, List<String>> configMap;
}
