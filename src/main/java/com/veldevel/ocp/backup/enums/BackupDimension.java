package com.veldevel.ocp.backup.enums;

import org.apache.commons.lang3.StringUtils;

/**
 * Whether a backup object is a whole cluster or one tenant. Stored and passed by name.
 */
public enum BackupDimension {
    CLUSTER,
    TENANT,
    ;

    public boolean isClusterDimension() {
        return this == CLUSTER;
    }

    public boolean isTenantDimension() {
        return this == TENANT;
    }

    /**
     * Case-insensitive match on the constant name. Returns null when nothing matches.
     */
    public static BackupDimension fromName(String name) {
        for (BackupDimension dimension : BackupDimension.values()) {
            if (StringUtils.equalsIgnoreCase(dimension.name(), name)) {
                return dimension;
            }
        }
        return null;
    }
}
