/*
 * Lists a MySQL-mode tenant's database names, or its database and table name pairs, as they stood
 * at a given time, read from the schema history tables. For each object a grouped subquery finds
 * its highest schema_version within the bound, the history row of that version is joined back, and
 * the object counts only if that row is not deleted. The table listing repeats this for the owning
 * database, so tables of a dropped database are left out. The tenant is found by name through a
 * subquery bound to the tenant name.
 */
package com.veldevel.backup.core.obsdk.operator.object;

import com.veldevel.backup.core.obsdk.AbstractBackupOperator;
import com.veldevel.backup.core.obsdk.model.ObDatabaseHistory;
import com.veldevel.backup.core.obsdk.model.ObTableHistory;
import com.veldevel.backup.core.obsdk.param.ObTenantObjectQueryParam;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;

/**
 * Reads the databases and tables of a MySQL-mode tenant from the sys tenant, from the cluster's
 * schema history: an object counts when its last schema change at or before the given time (or
 * its last change at all) did not drop it.
 */
public class MysqlObjectOperator extends AbstractBackupOperator {

    /**
     * Each Conditions that uses this binds the tenant name once, so the table query binds it
     * twice.
     */
    private static final String TENANT_ID = "(SELECT tenant_id FROM oceanbase.DBA_OB_TENANTS WHERE tenant_name = ?)";

    private static final String RECYCLE_BIN_DATABASE = "__recyclebin";

    /**
     * Table type of user tables and of materialized views in the schema history.
     */
    private static final int USER_TABLE = 3;
    private static final int MATERIALIZED_VIEW = 7;

    public MysqlObjectOperator(ObBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    public List<ObDatabaseHistory> listTenantDatabases(ObTenantObjectQueryParam param) {
        Validate.notNull(param, "param must not be null");
        Validate.notBlank(param.getTenantName(), "tenantName must not be blank");
        // The time bound belongs in the grouped subquery, so the latest change at or before the
        // time is chosen, rather than the overall latest change being filtered by time.
        Conditions latest = new Conditions().add("tenant_id = " + TENANT_ID, param.getTenantName())
                .le("schema_version", schemaVersion(param));
        Conditions conditions = new Conditions()
                .add("d.is_deleted = 0")
                .eq("d.database_name", param.getDatabaseName());
        if (param.isExcludeRecycleBin()) {
            conditions.add("d.in_recyclebin = 0").add("d.database_name <> ?", RECYCLE_BIN_DATABASE);
        }
        String sql = "SELECT d.database_name FROM oceanbase.__all_virtual_database_history d"
                + " JOIN (SELECT tenant_id, database_id, MAX(schema_version) AS schema_version"
                + " FROM oceanbase.__all_virtual_database_history" + latest.where()
                + " GROUP BY tenant_id, database_id) v"
                + " ON d.tenant_id = v.tenant_id AND d.database_id = v.database_id"
                + " AND d.schema_version = v.schema_version"
                + conditions.where() + " ORDER BY d.database_name";
        // latest.where() comes first in the SQL text, so its values must come first among the
        // bound arguments.
        Object[] args = concat(latest.args(), conditions.args());
        return query(sql, ObDatabaseHistory.class, args);
    }

    public List<ObTableHistory> listTenantTables(ObTenantObjectQueryParam param) {
        Validate.notNull(param, "param must not be null");
        Validate.notBlank(param.getTenantName(), "tenantName must not be blank");
        Long schemaVersion = schemaVersion(param);
        Conditions latestTable = new Conditions().add("tenant_id = " + TENANT_ID, param.getTenantName())
                .le("schema_version", schemaVersion);
        Conditions latestDatabase = new Conditions().add("tenant_id = " + TENANT_ID, param.getTenantName())
                .le("schema_version", schemaVersion);
        Conditions conditions = new Conditions()
                .add("t.is_deleted = 0")
                .add("d.is_deleted = 0")
                .eq("d.database_name", param.getDatabaseName())
                .eq("t.table_name", param.getTableName());
        if (param.isExcludeMaterializedView()) {
            // Only user tables are kept here; otherwise materialized views are included as well.
            conditions.eq("t.table_type", USER_TABLE);
        } else {
            conditions.add("t.table_type IN (?, ?)", USER_TABLE, MATERIALIZED_VIEW);
        }
        if (param.isExcludeRecycleBin()) {
            conditions.add("d.in_recyclebin = 0").add("d.database_name <> ?", RECYCLE_BIN_DATABASE);
        }
        if (param.isExcludeHiddenTable()) {
            // The underscores are escaped because an unescaped _ in LIKE matches any one
            // character; "__idx" is left out while "a_b" is kept.
            conditions.add("t.table_name NOT LIKE ?", "\\_\\_%");
        }
        String sql = "SELECT d.database_name, t.table_name FROM oceanbase.__all_virtual_table_history t"
                + " JOIN (SELECT tenant_id, table_id, MAX(schema_version) AS schema_version"
                + " FROM oceanbase.__all_virtual_table_history" + latestTable.where()
                + " GROUP BY tenant_id, table_id) tv"
                + " ON t.tenant_id = tv.tenant_id AND t.table_id = tv.table_id AND t.schema_version = tv.schema_version"
                + " JOIN oceanbase.__all_virtual_database_history d"
                + " ON d.tenant_id = t.tenant_id AND d.database_id = t.database_id"
                + " JOIN (SELECT tenant_id, database_id, MAX(schema_version) AS schema_version"
                + " FROM oceanbase.__all_virtual_database_history" + latestDatabase.where()
                + " GROUP BY tenant_id, database_id) dv"
                + " ON d.tenant_id = dv.tenant_id AND d.database_id = dv.database_id"
                + " AND d.schema_version = dv.schema_version"
                + conditions.where() + " ORDER BY d.database_name, t.table_name";
        // The argument order follows the order in which the three where() strings appear in the
        // SQL.
        Object[] args = concat(concat(latestTable.args(), latestDatabase.args()), conditions.args());
        return query(sql, ObTableHistory.class, args);
    }

    /**
     * Schema versions are the microseconds since the epoch of the change; null means no bound.
     */
    private static Long schemaVersion(ObTenantObjectQueryParam param) {
        if (param.getTime() == null) {
            return null;
        }
        // The whole seconds are scaled and the nanoseconds truncated to micros: 1.5 s after the
        // epoch gives 1,000,000 + 500,000,000 / 1000 = 1,500,000.
        return TimeUnit.SECONDS.toMicros(param.getTime().toEpochSecond())
                + param.getTime().getNano() / 1000;
    }

    private static Object[] concat(Object[] first, Object[] second) {
        // Keeps the elements of first before those of second, the order the placeholders need.
        Object[] all = new Object[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
