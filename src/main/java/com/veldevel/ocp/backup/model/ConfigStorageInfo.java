package com.veldevel.ocp.backup.model;

import lombok.Data;

/**
 * A backup agent config that writes to file storage, with the directory it writes to.
 */
@Data
public class ConfigStorageInfo {

    private String configName;

    private String storageDir;
}
