/*
 * Wraps a tenant JDBC template in a BackupAccessor after checking it, so a null template throws
 * NullPointerException here, before any accessor exists.
 */
package com.veldevel.backup.core.facade;

import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.template.ObTenantBackupJdbcTemplate;

import org.apache.commons.lang3.Validate;

/**
 * Builds the backup accessors of a tenant connection.
 */
public class BackupObAccessorFactory {

    /**
     * Private, so the class is used only through its static method.
     */
    private BackupObAccessorFactory() {}

    public static BackupAccessor newBackupAccessor(ObTenantBackupJdbcTemplate connectTemplate) {
        Validate.notNull(connectTemplate, "connectTemplate must not be null");
        return new BackupAccessor(connectTemplate);
    }
}
