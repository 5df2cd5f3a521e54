package com.veldevel.ocp.backup.internal.listener;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.enums.BackupScheduleMode;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.BackupExtension;
import com.veldevel.ocp.backup.model.dto.request.BackupScheduleParam;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.obops.event.TenantRenamedEvent;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.event.DeleteTenantEvent;

import java.nio.file.Path;
import java.sql.Time;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The backup listener's answer to tenant events, published as the platform publishes them, for tenants with physical
 * strategies of a 4.x cluster pointed at the cluster stand-in: a deleted tenant loses its strategy, storage row and
 * schedule (the other tenant keeps its own), a renamed tenant's strategy carries the new name.
 */
@SpringBootTest
class BackupServiceListenerTest {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    private BackupModelConvertService backupModelConvertService;

    @Autowired
    private BackupOcpTaskManager backupOcpTaskManager;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @TempDir
    Path dir;

    /**
     * The random eight-character suffix keeps these names unique in the shared metadb; each
     * tenant's storage URL is a directory of the same name under the temp dir.
     */
    private final String tenantName = "sales_" + UUID.randomUUID().toString().substring(0, 8);
    private final String otherName = "support_" + UUID.randomUUID().toString().substring(0, 8);

    private StandInCluster cluster;
    private long clusterId;
    private String clusterName;
    private long tenantId;
    private long otherTenantId;

    @BeforeEach
    void setUp() {
        cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        clusterId = cluster.getClusterId();
        clusterName = cluster.getName();
        // Strategy rows are inserted with clusterId in both cluster_id and ob_cluster_id, so the
        // cluster row's ob_cluster_id is set to the same value to match them.
        jdbcTemplate.update("UPDATE ob_cluster SET ob_cluster_id = ? WHERE id = ?", clusterId, clusterId);
        // Puts an authenticated user with id 1 in the security context for the calls that follow;
        // tearDown clears it again.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                AuthenticatedUser.builder().id(1L).username("tester").build(), null, List.of()));
        // The OceanBase tenant ids 1002 and 1004 are what scheduleCount filters on, so each
        // tenant's schedule can be counted on its own.
        tenantId = tenantWithStrategy(1002, tenantName);
        otherTenantId = tenantWithStrategy(1004, otherName);
    }

    /**
     * A tenant with a physical strategy on file storage, its storage row and weekly schedule, as creating one leaves
     * them (creating it through the program needs a login to the tenant, which the stand-in lacks).
     */
    private long tenantWithStrategy(long obTenantId, String name) {
        jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status)"
                + " VALUES (?, ?, ?, 'MYSQL', 'NORMAL')", clusterId, obTenantId, name);
        // The generated id is read back by cluster and name, which is unique thanks to the random
        // suffix.
        long id = jdbcTemplate.queryForObject("SELECT id FROM ob_tenant WHERE cluster_id = ? AND name = ?",
                Long.class, clusterId, name);
        // config_name is the cluster name, which is how tearDown finds the storage rows; the URL
        // is the tenant's own directory, which is how storageCount finds them.
        jdbcTemplate.update("INSERT INTO backup_storage (config_name, storage_type, storage_url) VALUES (?, 'file', ?)",
                clusterName, dir.resolve(name).toString());
        // The storage id is embedded as {"storageId":N} in the strategy's storage_config_json,
        // tying the strategy to this row.
        long storageId = jdbcTemplate.queryForObject("SELECT id FROM backup_storage WHERE storage_url = ?", Long.class,
                dir.resolve(name).toString());
        // A tenant-dimension physical backup strategy on a weekly schedule at 02:00, with a full
        // backup on day "1", log backup on and cleaning off.
        jdbcTemplate.update("INSERT INTO backup_strategy (cluster_id, ob_cluster_id, ob_cluster_name, tenant_id,"
                + " ob_tenant_id, ob_tenant_name, backup_dimension, type, backup_mode, storage_config_json,"
                + " schedule_period_mode, is_backup_schedule_enabled, backup_schedule_trigger_time,"
                + " schedule_date_mode_json, is_log_backup_enabled, is_clean_data_enabled) VALUES (?, ?, ?, ?, ?, ?,"
                + " 'TENANT', 'backup', 'PHYSICAL_BACKUP', ?, 'WEEK', 1, '02:00:00', '{\"1\":\"FULL_BACKUP\"}', 1, 0)",
                clusterId, clusterId, clusterName, id, obTenantId, name, "{\"storageId\":" + storageId + "}");
        // The schedule goes through the task manager with the same settings as the strategy row,
        // so the task definition is the one the program writes; scheduleCount looks for it by
        // template name and arguments JSON.
        backupOcpTaskManager.submitBackupScheduleTask(BackupScheduleParam.builder()
                .ocpBackupObject(backupModelConvertService.convertToOcpBackupObject(new ObBackupObject(clusterId, id)))
                .backupMode(BackupMode.PHYSICAL_BACKUP).backupScheduleMode(BackupScheduleMode.WEEK)
                .scheduleTime(Time.valueOf("02:00:00")).dayAndDataBackupModelMap(Map.of("1", DataBackupMode.FULL_BACKUP))
                .logBackupEnabled(true).backupExtension(new BackupExtension()).build());
        return id;
    }

    @AfterEach
    void tearDown() {
        SecurityContextHolder.clearContext();
        jdbcTemplate.update("DELETE FROM backup_strategy WHERE cluster_id = ?", clusterId);
        jdbcTemplate.update("DELETE FROM backup_storage WHERE config_name = ?", clusterName);
        // Task definitions have no cluster column, so they are found by the cluster name quoted
        // inside their arguments JSON.
        jdbcTemplate.update("DELETE FROM ocp_task_definition WHERE arguments_json LIKE ?", "%\"" + clusterName + "\"%");
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE cluster_id = ?", clusterId);
        cluster.delete();
    }

    @Test
    void deletedTenantLosesItsOwnStrategyStorageRowAndSchedule() {
        // Preconditions: seeding left exactly one storage row and one schedule for the tenant
        // about to be deleted.
        assertThat(storageCount(tenantName)).isOne();
        assertThat(scheduleCount(1002)).isOne();

        // The assertions right after this call rely on the listener having finished its work by
        // the time publishEvent returns.
        applicationEventPublisher.publishEvent(new DeleteTenantEvent(this, tenantDaoManager.nullSafeGetTenant(tenantId)));

        assertThat(backupStrategyService.getTenantStrategy(tenantId)).isNull();
        assertThat(storageCount(tenantName)).isZero();
        assertThat(scheduleCount(1002)).isZero();
        // The second tenant's strategy, storage row and schedule must survive the other tenant's
        // deletion.
        assertThat(backupStrategyService.getTenantStrategy(otherTenantId)).isNotNull();
        assertThat(storageCount(otherName)).isOne();
        assertThat(scheduleCount(1004)).isOne();
    }

    @Test
    void renamedTenantStrategyCarriesTheNewName() {
        String newName = "billing_" + UUID.randomUUID().toString().substring(0, 8);

        // The rename context carries the tenant id, the old name and the new name.
        applicationEventPublisher.publishEvent(new TenantRenamedEvent(this,
                new TenantRenamedEvent.RenameContext(tenantId, tenantName, newName)));

        assertThat(backupStrategyService.getTenantStrategyEntityOrReturnNull(tenantId).getObTenantName())
                .isEqualTo(newName);
    }

    private long storageCount(String name) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM backup_storage WHERE storage_url = ?", Long.class,
                dir.resolve(name).toString());
    }

    private long scheduleCount(long obTenantId) {
        // Both LIKE patterns must match. For tenant 1002 the second one is %"obTenantId":"1002"%,
        // so the id is matched as a quoted JSON string.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ocp_task_definition WHERE template_name ="
                + " 'BackupSchedulePhysicalTemplateFactory' AND arguments_json LIKE ? AND arguments_json LIKE ?",
                Long.class, "%\"" + clusterName + "\"%", "%\"obTenantId\":\"" + obTenantId + "\"%");
    }
}
