package com.veldevel.ocp.backup.internal.helper.config;

import java.util.List;

/**
 * Lets validate apply storage type checks to any implementing object.
 */
public interface StorageTypeAware {
    List<String> getStorageTypes();
}
