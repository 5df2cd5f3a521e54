package com.veldevel.ocp.backup.internal.helper.config;

import com.veldevel.ocp.backup.internal.helper.version.EnhanceVersionAware;

import java.util.List;

import lombok.Data;

/**
 * An advanced backup destination option, as loaded from config/advanced_config.json: its name, the
 * description shown for it and the values it accepts. Null or empty versions, storageTypes or
 * dependencies put no limit on it.
 */
@Data
public class AdvancedConfig implements EnhanceVersionAware, DependencyAware, StorageTypeAware {
    private String name;
    private String description;
    private String descriptionI18nKey;
    private List<AdvancedConfigValue> values;
    private List<String> versions;
    private List<String> storageTypes;
    private List<AdvancedConfigDependency> dependencies;
}
