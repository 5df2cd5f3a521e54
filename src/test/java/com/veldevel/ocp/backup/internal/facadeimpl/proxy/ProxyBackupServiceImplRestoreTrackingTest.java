package com.veldevel.ocp.backup.internal.facadeimpl.proxy;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.backup.BackupOperationFacade;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTaskInfo;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Following a restore on a 4.x cluster pointed at the cluster stand-in, as a waiting caller does: the running
 * restore job of the new tenant is found in the restore progress view with its status and progress, and counts
 * as finished once the job has moved to the restore history view.
 */
@SpringBootTest
class ProxyBackupServiceImplRestoreTrackingTest {

    @Autowired
    private BackupOperationFacade backupOperationFacade;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void runningRestoreIsFoundAndCountsAsFinishedOnceInTheHistory() {
        long jobId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 2_000_000_000L);
        String tenantName = "restored_" + jobId;
        String columns = " (tenant_id, job_id, restore_tenant_name, restore_tenant_id, backup_tenant_name,"
                + " backup_cluster_name, backup_dest, status, start_timestamp, finish_timestamp, total_bytes,"
                + " finish_bytes) VALUES (1, ?, ?, 1002, 'shop', 'source', 'file:///backup/data', ?,"
                + " NOW() - INTERVAL 1 HOUR, ?, 400, ?)";
        StandInCluster cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        try {
            // Restore jobs are read as root@sys, which the stand-in takes with the same password.
            cluster.addRootLogin();
            jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_RESTORE_PROGRESS" + columns, jobId, tenantName,
                    "RESTORE_USER_LS", null, 100);
            RestoreTenantInfo restore = RestoreTenantInfo.builder().restoreClusterId(cluster.getClusterId())
                    .restoreTenantName(tenantName).build();

            RestoreTaskInfo info = backupOperationFacade.getRunningRestoreTaskInfo(restore);

            RestoreHistoryTask running = info.getRestoreHistoryTask();
            assertThat(running.getId()).isEqualTo(jobId);
            assertThat(running.getStatus()).isEqualTo("RESTORING");
            assertThat(running.getProgress()).isEqualTo(25.0);
            assertThat(backupOperationFacade.checkIsRestoreTaskFinished(info)).isFalse();

            jdbcTemplate.update("DELETE FROM oceanbase.CDB_OB_RESTORE_PROGRESS WHERE job_id = ?", jobId);
            jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_RESTORE_HISTORY" + columns, jobId, tenantName,
                    "SUCCESS", "2024-03-02 09:00:00", 400);

            assertThat(backupOperationFacade.checkIsRestoreTaskFinished(info)).isTrue();
            assertThat(info.getRestoreHistoryTask().getStatus()).isEqualTo("SUCCESS");
        } finally {
            for (String view : new String[] {"CDB_OB_RESTORE_PROGRESS", "CDB_OB_RESTORE_HISTORY"}) {
                jdbcTemplate.update("DELETE FROM oceanbase." + view + " WHERE job_id = ?", jobId);
            }
            cluster.delete();
        }
    }
}
