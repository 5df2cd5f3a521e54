package com.veldevel.backup.core.template;

/**
 * A backup connection to one tenant, which also tells the tenant's compatibility mode (MYSQL or
 * ORACLE) so that the accessor picks the schema its views live in.
 */
public interface ObTenantBackupJdbcTemplate extends ObBackupJdbcTemplate {

    String getCompatibilityMode();
}
