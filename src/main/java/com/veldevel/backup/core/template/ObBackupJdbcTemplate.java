package com.veldevel.backup.core.template;

import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * The connection the backup operators send their SQL over: JDBC operations on a cluster's sys
 * tenant, plus the version of the cluster behind it, which decides the views and commands used.
 */
public interface ObBackupJdbcTemplate extends JdbcOperations {

    /**
     * Version of the connected cluster, for example "4.2.1.0".
     */
    String getObVersion();

    default boolean versionBefore(String tarVersion) {
        return ObSdkUtils.versionBefore(getObVersion(), tarVersion);
    }

    default boolean versionAfter(String tarVersion) {
        return ObSdkUtils.versionAfter(getObVersion(), tarVersion);
    }
}
