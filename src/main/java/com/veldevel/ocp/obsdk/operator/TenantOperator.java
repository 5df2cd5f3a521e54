/*
 * Reads and force-drops the tenants of a cluster over a sys tenant connection. Every read builds
 * its query from tenantsSql, which picks by the template's version, and maps the rows through one
 * shared mapper. The lookups by id and by name append a WHERE clause with a bound parameter. The
 * mapper reads tenant_id and tenant_name from either query, and the restore data mode only when a
 * row has that column.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.RestoreDataMode;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Reads and drops the tenants of a cluster over a sys tenant connection.
 */
public class TenantOperator {

    private static final String OB_VERSION_4 = "4.0.0.0";

    /**
     * The 4.0 view is read with all its columns so that mapTenant can find restore_data_mode. The
     * pre-4.0 query selects only id and name, so its rows never carry that column.
     */
    private static final String TENANTS_SQL = "SELECT * FROM oceanbase.DBA_OB_TENANTS";
    private static final String TENANTS_SQL_BEFORE_V4 = "SELECT tenant_id, tenant_name FROM oceanbase.__all_tenant";
    private static final String RESTORE_DATA_MODE_COLUMN = "restore_data_mode";

    /**
     * Reads the id and name, and the restore data mode where the cluster reports one.
     */
    private static final RowMapper<ObTenant> TENANT_ROW_MAPPER = TenantOperator::mapTenant;

    private final ObConnectTemplate connectTemplate;

    public TenantOperator(ObConnectTemplate connectTemplate) {
        Validate.notNull(connectTemplate, "connectTemplate must not be null");
        this.connectTemplate = connectTemplate;
    }

    public List<ObTenant> listTenant() {
        return connectTemplate.query(tenantsSql(), TENANT_ROW_MAPPER);
    }

    /**
     * The tenant of the cluster's own tenant id, or null.
     */
    public ObTenant getTenant(Long tenantId) {
        Validate.notNull(tenantId, "tenantId must not be null");
        List<ObTenant> tenants = connectTemplate.query(tenantsSql() + " WHERE tenant_id = ?", TENANT_ROW_MAPPER,
                tenantId);
        // An id or name that matches no row gives null; when several rows match, the first one
        // returned is kept.
        return tenants.isEmpty() ? null : tenants.get(0);
    }

    /**
     * The tenant of the name, or null.
     */
    public ObTenant getTenant(String tenantName) {
        Validate.notBlank(tenantName, "tenantName must not be blank");
        List<ObTenant> tenants = connectTemplate.query(tenantsSql() + " WHERE tenant_name = ?", TENANT_ROW_MAPPER,
                tenantName);
        return tenants.isEmpty() ? null : tenants.get(0);
    }

    /**
     * Drops the tenant at once, without keeping it in the recycle bin.
     */
    public void dropTenant(String tenantName) {
        connectTemplate.execute("DROP TENANT " + ObSdkUtils.checkIdentifier(tenantName) + " FORCE");
    }

    private String tenantsSql() {
        return ObSdkUtils.versionBefore(connectTemplate.getObVersion(), OB_VERSION_4) ? TENANTS_SQL_BEFORE_V4
                : TENANTS_SQL;
    }

    private static ObTenant mapTenant(ResultSet rs, int rowNum) throws SQLException {
        // NORMAL stays for rows without the column or with any value other than REMOTE. The
        // comparison ignores case, so "remote" also yields REMOTE.
        RestoreDataMode restoreDataMode = RestoreDataMode.NORMAL;
        ResultSetMetaData metaData = rs.getMetaData();
        // Columns are scanned by label because reading a missing column by name would throw an
        // SQLException.
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (RESTORE_DATA_MODE_COLUMN.equalsIgnoreCase(metaData.getColumnLabel(i))
                    && RestoreDataMode.REMOTE.name().equalsIgnoreCase(rs.getString(i))) {
                restoreDataMode = RestoreDataMode.REMOTE;
            }
        }
        // A null tenant_id maps to a null id rather than 0, which is why wasNull is checked right
        // after getLong.
        long tenantId = rs.getLong("tenant_id");
        return ObTenant.builder()
                .tenantId(rs.wasNull() ? null : tenantId)
                .tenantName(rs.getString("tenant_name"))
                .restoreDataMode(restoreDataMode)
                .build();
    }
}
