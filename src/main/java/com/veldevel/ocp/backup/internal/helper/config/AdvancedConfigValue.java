/*
 * A selectable advanced config value. It carries optional version, storage type and dependency
 * restrictions, which AdvancedConfigsHelper.validate checks through its three Aware interfaces.
 */
package com.veldevel.ocp.backup.internal.helper.config;

import com.veldevel.ocp.backup.internal.helper.version.EnhanceVersionAware;

import java.util.List;

import lombok.Data;

@Data
public class AdvancedConfigValue implements EnhanceVersionAware, DependencyAware, StorageTypeAware {

    private String value;
    private Boolean isDefault;
    private List<String> versions;
    private List<String> storageTypes;
    private List<AdvancedConfigDependency> dependencies;
}
