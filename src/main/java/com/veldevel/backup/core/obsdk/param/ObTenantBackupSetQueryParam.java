package com.veldevel.backup.core.obsdk.param;

/**
 * Filters for the backup sets of a tenant.
 */
public class ObTenantBackupSetQueryParam {
}
