/*
 * Holds a config file's full name, short name and target class.
 */
package com.veldevel.ocp.backup.internal.configuration.model;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ConfigMeta {
    private String configFileFullName;
    private String configFileName;
    private Class classType;
}
