/*
 * Checks that buildClusterBackupInfo, for a cluster with no backup strategy, reports a last data
 * backup time, a RUNNING log backup status and a log checkpoint, using only rows seeded into the
 * cluster's CDB views. The test creates a StandInCluster, gives it a root login, and points its
 * ob_cluster row at a random OB id. It registers a sys tenant, seeds one finished backup job and
 * one archiving round, and authenticates before calling the service. tearDown removes the view
 * rows by that id and the tenant rows by cluster before deleting the cluster, then clears the
 * security context.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.global;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ClusterBackupInfo;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The backup info of a cluster without a backup strategy or recorded data set, as the cluster overview
 * reads it from the cluster stand-in: the last data backup from the cluster's backup jobs and the state of
 * its log backup, both queried without a status filter or page.
 */
@SpringBootTest
class GlobalBackupServiceImplTest {

    @Autowired
    private GlobalBackupServiceImpl globalBackupService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Random value in [1_000_000_000, 2_000_000_000) so rows in the shared CDB views do not
     * collide across runs; the test writes it both as the cluster's ob_cluster_id and as the
     * tenant_id of every view row, and tearDown deletes by it.
     */
    private final long obTenantId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 2_000_000_000L);

    private StandInCluster cluster;

    @AfterEach
    void tearDown() {
        // Rows that point at the cluster go first, and the cluster itself is deleted after them.
        // tearDown reads the cluster field, which only the test method assigns.
        jdbcTemplate.update("DELETE FROM oceanbase.CDB_OB_BACKUP_JOB_HISTORY WHERE tenant_id = ?", obTenantId);
        jdbcTemplate.update("DELETE FROM oceanbase.CDB_OB_ARCHIVELOG WHERE tenant_id = ?", obTenantId);
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE cluster_id = ?", cluster.getClusterId());
        cluster.delete();
        SecurityContextHolder.clearContext();
    }

    @Test
    void clusterBackupInfoShowsTheLastDataBackupAndTheRunningLogBackup() {
        cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        // Backup task queries log in as root@sys, which the stand-in takes with the same password.
        cluster.addRootLogin();
        // The same random value becomes ob_cluster_id, so the cluster row and the seeded view rows
        // carry one id.
        jdbcTemplate.update("UPDATE ob_cluster SET ob_cluster_id = ? WHERE id = ?", obTenantId, cluster.getClusterId());
        // Registers the cluster's sys tenant (ob_tenant_id 1) in the metadb.
        jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name) VALUES (?, 1, 'sys')",
                cluster.getClusterId());
        // One COMPLETED FULL job that ran from an hour ago until now; this is the only job row for
        // the id, so it is the candidate for the last data backup.
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_BACKUP_JOB_HISTORY (tenant_id, job_id, backup_set_id,"
                + " backup_type, job_level, status, start_timestamp, end_timestamp) VALUES (?, 1, 1, 'FULL',"
                + " 'USER_TENANT', 'COMPLETED', NOW() - INTERVAL 1 HOUR, NOW())", obTenantId);
        // An archiving round in status DOING, started two hours ago with its checkpoint at NOW();
        // the assertions expect DOING to be reported as RUNNING and the checkpoint to be non-null.
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_ARCHIVELOG (tenant_id, dest_no, round_id, status,"
                + " start_scn_display, checkpoint_scn_display, path) VALUES (?, 0, 1, 'DOING', NOW() - INTERVAL 2 HOUR,"
                + " NOW(), 'file:///backup/log')", obTenantId);
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null,
                AuthorityUtils.createAuthorityList("TENANT:READ")));

        ClusterBackupInfo info = globalBackupService.buildClusterBackupInfo(new ObBackupObject(cluster.getClusterId()));

        // Only presence is checked, not exact times, so clock or zone differences between the JVM
        // and the database do not affect the result.
        assertThat(info.getLastDataBackupTime()).isNotNull();
        assertThat(info.getLogBackupTaskStatus()).isEqualTo(LogBackupTaskStatus.RUNNING);
        assertThat(info.getLatestLogBackupCheckpoint()).isNotNull();
    }
}
