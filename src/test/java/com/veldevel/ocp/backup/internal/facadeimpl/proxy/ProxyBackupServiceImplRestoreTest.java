/*
 * Registers a StandInCluster as a standalone cluster with a sys tenant and one user tenant, then
 * calls BackupOperationFacade or ProxyBackupServiceImpl directly. The first test writes schema
 * history rows whose schema_version is a microsecond timestamp and checks which databases and
 * tables come back for a restore time of now. The refusal tests build a request with
 * offlineRestore and use assertRefused to match the error code of the UnexpectedException thrown.
 * tearDown clears the views by tenant id and ob_tenant by cluster id before deleting the cluster.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.proxy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.BackupOperationFacade;
import com.veldevel.ocp.backup.enums.BackupTenantStatus;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.model.DatabaseTables;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.request.GetRecoveryDatabaseTablesParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantInfoParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantParam;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Restoring into a standalone 4.x cluster pointed at the cluster stand-in that has one user tenant: what of the
 * tenant can be recovered (from the schema history views), and the refusals of a restore onto that tenant's name
 * and of a whole-tenant restore without a multi-tenant licence.
 */
@SpringBootTest
class ProxyBackupServiceImplRestoreTest {

    @Autowired
    private BackupOperationFacade backupOperationFacade;

    @Autowired
    private ProxyBackupServiceImpl proxyBackupService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Random, so that the rows in the shared oceanbase views keyed by tenant_id do not match those
     * of other runs.
     */
    private final long obTenantId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 2_000_000_000L);
    /**
     * For example, an id of 1234567890 gives "shop_1234567890". The whole-tenant test restores to
     * "restored_1234567890" instead, so that it does not hit the existing-name refusal.
     */
    private final String tenantName = "shop_" + obTenantId;

    private StandInCluster cluster;
    private long clusterId;

    @BeforeEach
    void setUp() {
        cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        clusterId = cluster.getClusterId();
        // Object queries log in as root@sys (same stand-in password).
        cluster.addRootLogin();
        // The cluster gets an ob_cluster_id equal to its local id and the STANDALONE mode, which
        // the restore paths read from ob_cluster.
        jdbcTemplate.update("UPDATE ob_cluster SET ob_cluster_id = ?, cluster_mode = 'STANDALONE' WHERE id = ?",
                clusterId, clusterId);
        // Two tenants are registered: sys with ob_tenant_id 1, and the user tenant. The licence
        // test depends on the user tenant being present.
        jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status) VALUES"
                + " (?, 1, 'sys', 'MYSQL', 'NORMAL'), (?, ?, ?, 'MYSQL', 'NORMAL')", clusterId, clusterId, obTenantId,
                tenantName);
        // The user tenant is recorded both locally in ob_tenant and in the cluster's
        // DBA_OB_TENANTS view.
        jdbcTemplate.update("INSERT INTO oceanbase.DBA_OB_TENANTS (tenant_id, tenant_name) VALUES (?, ?)", obTenantId,
                tenantName);
    }

    @AfterEach
    void tearDown() {
        // These are the three views this class writes to, and each is cleared by the random tenant
        // id.
        for (String view : new String[] {"__all_virtual_database_history", "__all_virtual_table_history",
            "DBA_OB_TENANTS"}) {
            jdbcTemplate.update("DELETE FROM oceanbase." + view + " WHERE tenant_id = ?", obTenantId);
        }
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE cluster_id = ?", clusterId);
        cluster.delete();
    }

    @Test
    void recoverableObjectsLeaveOutTheDroppedDatabaseTheHiddenTableAndTheView() {
        // The restore time passed below is this same instant, so every history row dated before it
        // counts.
        OffsetDateTime now = OffsetDateTime.now();
        // The create time is two hours before the restore time and is written as microseconds
        // since the epoch, through micros.
        long created = micros(now.minusHours(2));
        // Database 2 has a create row and a later row with is_deleted 1, dated one hour ago. It is
        // therefore dropped by the restore time and left out, while "orders" stays.
        jdbcTemplate.update("INSERT INTO oceanbase.__all_virtual_database_history (tenant_id, database_id,"
                + " database_name, schema_version, is_deleted, in_recyclebin) VALUES (?, 1, 'orders', ?, 0, 0),"
                + " (?, 2, 'archive', ?, 0, 0), (?, 2, 'archive', ?, 1, 0)", obTenantId, created, obTenantId, created,
                obTenantId, micros(now.minusHours(1)));
        // Only table 11 should come back. Table 12 has a name starting with two underscores, table
        // 13 has table_type 7, and table 14 belongs to the dropped database 2.
        jdbcTemplate.update("INSERT INTO oceanbase.__all_virtual_table_history (tenant_id, table_id, database_id,"
                + " table_name, table_type, schema_version, is_deleted) VALUES (?, 11, 1, 'customers', 3, ?, 0),"
                + " (?, 12, 1, '__customers_copy', 3, ?, 0), (?, 13, 1, 'monthly_totals', 7, ?, 0),"
                + " (?, 14, 2, 'old_customers', 3, ?, 0)", obTenantId, created, obTenantId, created, obTenantId,
                created, obTenantId, created);
        long tenantId = jdbcTemplate.queryForObject("SELECT id FROM ob_tenant WHERE cluster_id = ? AND name = ?",
                Long.class, clusterId, tenantName);
        GetRecoveryDatabaseTablesParam param = GetRecoveryDatabaseTablesParam.builder()
                .obBackupObject(new ObBackupObject(clusterId, tenantId)).restoreTime(now).build();

        // Only the database names are compared here; the table listing is checked on the next
        // assertion.
        assertThat(backupOperationFacade.getRecoveryDatabases(param).getDatabaseTablesList())
                .containsExactly(new DatabaseTables("orders"));
        assertThat(backupOperationFacade.getRecoveryTables(param).getDatabaseTablesList())
                .containsExactly(new DatabaseTables("orders", List.of("customers")));
    }

    @Test
    void restoreOntoAnExistingTenantNameIsRefused() {
        // The requested name equals the user tenant already registered in setUp.
        assertRefused(() -> backupOperationFacade.restore(offlineRestore(tenantName)),
                ErrorCodes.BACKUP_RESTORE_TENANT_IS_EXISTED);
    }

    @Test
    void wholeTenantRestoreNeedsTheMultiTenantLicenceOnceAUserTenantExists() {
        // DELETED as the tenant status selects a whole-tenant restore, under a name that does not
        // clash with an existing tenant.
        RestoreTenantParam param = RestoreTenantParam.builder().backupTenantStatus(BackupTenantStatus.DELETED)
                .restoreOfflineTenantRequiredParam(offlineRestore("restored_" + obTenantId)).build();

        // At this point ob_tenant holds both sys and the user tenant for the target cluster.
        assertRefused(() -> proxyBackupService.restore(param),
                ErrorCodes.BACKUP_RESTORE_TARGET_CLUSTER_NOT_SUPPORT_MULTI_TENANT);

        // With the sys tenant alone no licence is asked for; the request then fails on its missing source.
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE cluster_id = ? AND name = ?", clusterId, tenantName);
        // The same param object is reused, so the only difference from the call above is the
        // deleted tenant row.
        assertRefused(() -> proxyBackupService.restore(param), ErrorCodes.BACKUP_COMMON_PARAMETER_INVALID);
    }

    private RestoreOfflineTenantRequiredParam offlineRestore(String restoreTenantName) {
        // Sets only the mode, target cluster, end time and tenant name; no backup source is given.
        return RestoreOfflineTenantRequiredParam.builder().backupMode(BackupMode.PHYSICAL_BACKUP)
                .restoreClusterId(clusterId).restoreEndTime(OffsetDateTime.now())
                .restoreTenantInfoParam(RestoreTenantInfoParam.builder().name(restoreTenantName).build()).build();
    }

    private static long micros(OffsetDateTime time) {
        // Counts whole microseconds from the epoch; for example, one second after the epoch gives
        // 1_000_000.
        return ChronoUnit.MICROS.between(Instant.EPOCH, time);
    }

    private static void assertRefused(ThrowingCallable call, ErrorCodes errorCode) {
        // Fails if the call returns normally or throws another type, and then compares only the
        // error code.
        assertThatThrownBy(call).isInstanceOfSatisfying(UnexpectedException.class,
                e -> assertThat(e.getErrorCode()).isEqualTo(errorCode));
    }
}
