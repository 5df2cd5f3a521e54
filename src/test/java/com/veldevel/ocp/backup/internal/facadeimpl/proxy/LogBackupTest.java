package com.veldevel.ocp.backup.internal.facadeimpl.proxy;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starting and stopping the log backup of a 4.x tenant whose log archiving runs (a DOING archive row in the
 * cluster stand-in): a stop sends its command over the tenant's own login, whose refusal makes the
 * no-exception stop answer not successful; a start finds the archive running and sends nothing.
 */
@SpringBootTest
class LogBackupTest {

    @Autowired
    private ProxyBackupServiceImpl proxyBackupService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private final long obTenantId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 2_000_000_000L);
    private final String tenantName = "orders_" + UUID.randomUUID().toString().substring(0, 8);
    private final String tenantLogin = "root@" + tenantName;

    private StandInCluster cluster;
    private ObBackupObject tenant;

    @BeforeEach
    void setUp() {
        cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        long clusterId = cluster.getClusterId();
        // root@sys reads the archive state; root@<tenant> sends the tenant's own commands. Both take the
        // stand-in password, stored as the cluster's ocp_monitor password is.
        jdbcTemplate.update("INSERT INTO credential (access_target, cluster_name, tenant_name, username, password)"
                + " SELECT access_target, cluster_name, t.name, 'root', password FROM credential,"
                + " (SELECT 'sys' AS name UNION ALL SELECT ?) t WHERE cluster_name ="
                + " (SELECT name FROM ob_cluster WHERE id = ?)", tenantName, clusterId);
        jdbcTemplate.update("CREATE USER ?@'127.0.0.1' IDENTIFIED BY ?", tenantLogin, "standin");
        jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status) VALUES"
                + " (?, 1, 'sys', 'MYSQL', 'NORMAL'), (?, ?, ?, 'MYSQL', 'NORMAL')", clusterId, clusterId,
                obTenantId, tenantName);
        long tenantId = jdbcTemplate.queryForObject("SELECT id FROM ob_tenant WHERE cluster_id = ? AND name = ?",
                Long.class, clusterId, tenantName);
        tenant = new ObBackupObject(clusterId, tenantId);
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_ARCHIVELOG (tenant_id, dest_no, round_id, status,"
                + " start_scn_display, checkpoint_scn_display, path) VALUES (?, 0, 1, 'DOING', NOW() - INTERVAL 1 HOUR,"
                + " NOW(), 'file:///obbackup/archive')", obTenantId);
    }

    @AfterEach
    void tearDown() {
        jdbcTemplate.update("DELETE FROM oceanbase.CDB_OB_ARCHIVELOG WHERE tenant_id = ?", obTenantId);
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE cluster_id = ?", cluster.getClusterId());
        jdbcTemplate.update("DROP USER IF EXISTS ?@'127.0.0.1'", tenantLogin);
        cluster.delete();
    }

    @Test
    void stoppingARunningLogBackupSendsTheCommandAndReportsItsRefusal() {
        BackupObjectOpsResult result = proxyBackupService.stopLogBackupNoException(tenant)
                .getBackupObjectOpsResultList().get(0);

        assertThat(result.isSuccess()).isFalse();
        assertThat(result.getErrorCode()).isEqualTo(ErrorCodes.BACKUP_STOP_LOG_BACKUP_FAILED);
        assertThat(result.getErrorMessage()).contains("near 'SYSTEM NOARCHIVELOG'");
    }

    @Test
    void startingARunningLogBackupSucceedsWithoutACommand() {
        // Any command sent would be refused by the stand-in and surface here as an exception.
        assertThat(proxyBackupService.startLogBackup(tenant).getBackupObjectOpsResultList())
                .singleElement().satisfies(result -> assertThat(result.isSuccess()).isTrue());
    }
}
