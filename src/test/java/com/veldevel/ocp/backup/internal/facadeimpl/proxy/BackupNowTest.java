/*
 * Runs backupNow for a 4.x tenant on a StandInCluster and follows the recorded task until it ends.
 * setUp gives the cluster a root login and random OB cluster and tenant ids. It seeds a recent
 * compaction, a DOING archive round, and archive and data destinations that already match the
 * request's storage. The first test waits for the task and checks that it failed with the
 * cluster's rejection of the backup statement after three successful steps. The second locks the
 * tenant and expects a refusal with no task row. tearDown deletes task rows from the innermost
 * table outward, then the view, compaction, tenant and cluster rows.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.proxy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstanceOverview;
import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Backup now of a 4.x tenant whose log archiving runs, against the cluster stand-in: the request records a
 * "Backup now" task whose data backup step fails with the stand-in's refusal of the backup command, and a
 * locked tenant is refused before any task is recorded.
 */
@SpringBootTest
class BackupNowTest {

    @Autowired
    private ProxyBackupServiceImpl proxyBackupService;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private SubtaskInstanceOverviewRepository subtaskRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The tenant id is the cluster id plus one, so both stay unique per run, and tearDown deletes
     * view rows by the tenant id.
     */
    private final long obClusterId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 2_000_000_000L);
    private final long obTenantId = obClusterId + 1;
    private final String tenantName = "sales_" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * A random storage directory keeps the expected destination paths distinct between runs.
     */
    private final String storageUrl = "/obbackup/nightly_" + UUID.randomUUID().toString().substring(0, 8);

    private StandInCluster cluster;
    private long tenantId;

    @BeforeEach
    void setUp() {
        cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        long clusterId = cluster.getClusterId();
        String clusterName = cluster.getName();
        // Backup commands log in as root@sys, with the stand-in password.
        cluster.addRootLogin();
        // The OB cluster id is part of the tenant destination paths built below.
        jdbcTemplate.update("UPDATE ob_cluster SET ob_cluster_id = ? WHERE id = ?", obClusterId, clusterId);
        jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status) VALUES"
                + " (?, 1, 'sys', 'MYSQL', 'NORMAL'), (?, ?, ?, 'MYSQL', 'NORMAL')", clusterId, clusterId,
                obTenantId, tenantName);
        // The metadb id of the tenant goes into the request and, through
        // ocp_task_instance.tenant_id, into the cleanup and count queries.
        tenantId = jdbcTemplate.queryForObject("SELECT id FROM ob_tenant WHERE cluster_id = ? AND name = ?",
                Long.class, clusterId, tenantName);
        // The last major compaction froze within the running log archive, so a full backup needs none.
        jdbcTemplate.update("INSERT INTO ob_cluster_compaction (cluster_id, frozen_time)"
                + " VALUES (?, NOW() - INTERVAL 1 HOUR)", clusterId);
        // Archiving is DOING, started a day ago with its checkpoint at NOW() and writing under the
        // request's storage URL.
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_ARCHIVELOG (tenant_id, dest_no, round_id, status,"
                + " start_scn_display, checkpoint_scn_display, path) VALUES (?, 0, 1, 'DOING', NOW() - INTERVAL 1 DAY,"
                + " NOW(), ?)", obTenantId, "file://" + storageUrl);
        // The tenant's destinations are already those of the request, so none is set again.
        String tenantPath = "file://" + storageUrl + "/" + clusterName + "/" + obClusterId + "/tenant_incarnation_1/"
                + obTenantId;
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_ARCHIVE_DEST (tenant_id, dest_no, name, value)"
                + " VALUES (?, 0, 'path', ?)", obTenantId, tenantPath + "/clog");
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_BACKUP_PARAMETER (tenant_id, name, value)"
                + " VALUES (?, 'data_backup_dest', ?)", obTenantId, tenantPath + "/data");
    }

    @AfterEach
    void tearDown() {
        // The fragments chain subqueries from a subtask through its task to the tenant. Logs and
        // failed records go before subtasks, and subtasks before tasks.
        String tasks = " IN (SELECT id FROM ocp_task_instance WHERE tenant_id = ?)";
        String steps = " WHERE subtask_id IN (SELECT id FROM ocp_subtask_instance WHERE task_id" + tasks + ")";
        jdbcTemplate.update("DELETE FROM ocp_subtask_log" + steps, tenantId);
        jdbcTemplate.update("DELETE FROM ocp_subtask_failed_record" + steps, tenantId);
        jdbcTemplate.update("DELETE FROM ocp_subtask_instance WHERE task_id" + tasks, tenantId);
        jdbcTemplate.update("DELETE FROM ocp_task_instance WHERE tenant_id = ?", tenantId);
        for (String view : new String[] {"CDB_OB_ARCHIVELOG", "CDB_OB_ARCHIVE_DEST", "CDB_OB_BACKUP_PARAMETER"}) {
            jdbcTemplate.update("DELETE FROM oceanbase." + view + " WHERE tenant_id = ?", obTenantId);
        }
        jdbcTemplate.update("DELETE FROM ob_cluster_compaction WHERE cluster_id = ?", cluster.getClusterId());
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE cluster_id = ?", cluster.getClusterId());
        cluster.delete();
    }

    @Test
    void backupNowRecordsATaskWhoseDataBackupStepFailsWithTheClusterRefusal() throws InterruptedException {
        // Because the request is async, success only means a task was recorded; its outcome is
        // read by waiting for the task itself.
        BackupObjectOpsResult result = proxyBackupService.backupNow(request()).getBackupObjectOpsResultList().get(0);

        assertThat(result.isSuccess()).isTrue();
        Long taskId = result.getTaskIdList().get(0);
        // The task must have reached a terminal state within awaitEnd's 30 seconds, or the FAILED
        // check fails.
        TaskInstance task = awaitEnd(taskId);
        assertThat(task.getName()).isEqualTo("Backup now");
        assertThat(task.getStatus()).isEqualTo(TaskState.FAILED);
        // The error text must quote the start of the backup statement with the tenant name, which
        // shows the command reached the cluster and was rejected there.
        assertThat(task.getErrorMessage()).contains("near 'SYSTEM BACKUP TENANT = " + tenantName);
        // Log archiving runs, so its start passes without a command; compaction and readiness pass too.
        List<SubtaskInstanceOverview> steps = subtaskRepository.findAllByTaskId(taskId);
        assertThat(steps.subList(0, 3)).allMatch(step -> step.getState() == SubtaskState.SUCCESSFUL);
        assertThat(steps.get(3)).extracting(SubtaskInstanceOverview::getName, SubtaskInstanceOverview::getState)
                .containsExactly("Start data backup", SubtaskState.FAILED);
    }

    @Test
    void lockedTenantIsRefused() {
        // Only the locked flag differs from the setup that the other test runs with.
        jdbcTemplate.update("UPDATE ob_tenant SET locked = 1 WHERE id = ?", tenantId);

        assertThatThrownBy(() -> proxyBackupService.backupNow(request()))
                .isInstanceOfSatisfying(UnexpectedException.class, e -> {
                    assertThat(e.getErrorCode()).isEqualTo(ErrorCodes.BACKUP_TENANT_LOCKED_NOT_SUPPORT);
                    assertThat(e.getMessage()).contains(tenantName);
                });
        // The refusal must come before any task is recorded for the tenant.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ocp_task_instance WHERE tenant_id = ?",
                Integer.class, tenantId)).isZero();
    }

    private BackupNowParam request() {
        // A physical full backup to file storage at storageUrl, matching the destinations seeded
        // in setUp.
        ObBackupStorageBaseInfo storage = ObBackupStorageBaseInfo.builder()
                .backupStorageType(BackupStorageType.BACKUP_STORAGE_FILE).storageUrl(storageUrl).build();
        return BackupNowParam.builder()
                .obBackupObject(new ObBackupObject(cluster.getClusterId(), tenantId))
                .backupMode(BackupMode.PHYSICAL_BACKUP)
                .dataBackupMode(DataBackupMode.FULL_BACKUP)
                .obBackupServiceStorageConfig(ObBackupServiceStorageConfig.builder()
                        .obBackupStorageBaseInfo(storage).build())
                .async(true)
                .build();
    }

    private TaskInstance awaitEnd(Long id) throws InterruptedException {
        // Polls every 100 ms until the status is terminal or 30 seconds pass, then returns the
        // last instance read. A timeout therefore surfaces as a failed status assertion, not as an
        // exception.
        long deadline = System.currentTimeMillis() + 30_000;
        TaskInstance instance = taskInstanceManager.getTaskInstance(id);
        while (!instance.getStatus().isTerminateState() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            instance = taskInstanceManager.getTaskInstance(id);
        }
        return instance;
    }
}
