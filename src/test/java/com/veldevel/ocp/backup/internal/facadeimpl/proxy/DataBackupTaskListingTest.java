/*
 * Builds one tenant on a newly created StandInCluster, seeds five backup jobs for it with
 * JdbcTemplate, and reads them back through listDataBackupTasks using the list helper. The test
 * asserts the order, the paging and the tenant name of what comes back. The test method assigns
 * the cluster field, and tearDown reads it to delete the job rows by tenant id, the ob_tenant rows
 * by cluster id, and then the cluster itself. tearDown therefore relies on the test having reached
 * that assignment.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.proxy;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.backup.BackupOperationFacade;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The data backup task listing of a tenant of a 4.x cluster, read from the backup job views of the cluster
 * stand-in: filtered by status and paged, latest start first.
 */
@SpringBootTest
class DataBackupTaskListingTest {

    @Autowired
    private BackupOperationFacade backupOperationFacade;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * A random id in a billion-wide range, so rows that other runs leave in the same views are
     * unlikely to share it; every insert and delete on the job views is keyed by it.
     */
    private final long obTenantId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 2_000_000_000L);
    private final String tenantName = "sales_" + UUID.randomUUID().toString().substring(0, 8);

    private StandInCluster cluster;

    @AfterEach
    void tearDown() {
        // Both views are cleared because the running set is written to the jobs view and the other
        // four to the history view.
        for (String view : new String[] {"CDB_OB_BACKUP_JOBS", "CDB_OB_BACKUP_JOB_HISTORY"}) {
            jdbcTemplate.update("DELETE FROM oceanbase." + view + " WHERE tenant_id = ?", obTenantId);
        }
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE cluster_id = ?", cluster.getClusterId());
        cluster.delete();
    }

    @Test
    void tasksOfATenantAreFilteredByStatusAndPagedLatestFirst() {
        // The cluster is created here rather than in a set-up method, so tearDown only works after
        // this line has run.
        cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        long clusterId = cluster.getClusterId();
        // The listing logs in as root@sys, which the stand-in takes with the same password.
        cluster.addRootLogin();
        jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status)"
                + " VALUES (?, ?, ?, 'MYSQL', 'NORMAL')", clusterId, obTenantId, tenantName);
        // This is the local row id of the tenant, not obTenantId; ObBackupObject is built from
        // this id together with the cluster id.
        long tenantId = jdbcTemplate.queryForObject("SELECT id FROM ob_tenant WHERE cluster_id = ?", Long.class,
                clusterId);
        // Sets 1 to 3 completed a day apart (set 3 last), set 4 failed and set 5 still runs.
        String[] statuses = {"COMPLETED", "COMPLETED", "COMPLETED", "FAILED", "DOING"};
        // Start times sort as set 5 (0 days ago), 3 (1), 2 (2), 1 (3), 4 (4). Filtering to DONE
        // leaves 3, 2, 1, and filtering to FAILED and DOING leaves 5, 4.
        int[] daysAgo = {3, 2, 1, 4, 0};
        for (int set = 1; set <= 5; set++) {
            String view = set == 5 ? "CDB_OB_BACKUP_JOBS" : "CDB_OB_BACKUP_JOB_HISTORY";
            jdbcTemplate.update("INSERT INTO oceanbase." + view
                    + " (tenant_id, job_id, backup_set_id, backup_type, job_level, status, start_timestamp, path)"
                    + " VALUES (?, ?, ?, 'FULL', 'USER_TENANT', ?, NOW() - INTERVAL ? DAY, 'file:///backup/data')",
                    obTenantId, set, set, statuses[set - 1], daysAgo[set - 1]);
        }
        ObBackupObject tenant = new ObBackupObject(clusterId, tenantId);

        // With page size 2, page 0 holds sets 3 and 2, and page 1 holds only set 1.
        Page<DataBackupHistoryWrapperTask> first = list(tenant, PageRequest.of(0, 2), DataBackupTaskStatus.DONE);
        Page<DataBackupHistoryWrapperTask> second = list(tenant, PageRequest.of(1, 2), DataBackupTaskStatus.DONE);
        Page<DataBackupHistoryWrapperTask> unfinished = list(tenant, PageRequest.of(0, 10),
                DataBackupTaskStatus.FAILED, DataBackupTaskStatus.DOING);

        assertThat(first.getContent()).extracting(DataBackupHistoryWrapperTask::getBackupSetId).containsExactly(3L, 2L);
        // The total counts all three completed sets across pages, not just the two on this page.
        assertThat(first.getTotalElements()).isEqualTo(3);
        assertThat(first.getContent()).extracting(DataBackupHistoryWrapperTask::getTenantName).containsOnly(tenantName);
        assertThat(second.getContent()).extracting(DataBackupHistoryWrapperTask::getBackupSetId).containsExactly(1L);
        assertThat(unfinished.getContent()).extracting(DataBackupHistoryWrapperTask::getBackupSetId)
                .containsExactly(5L, 4L);
    }

    /**
     * The statuses are copied with List.of, which throws on a null element; calling with no
     * statuses sends an empty list.
     */
    private Page<DataBackupHistoryWrapperTask> list(ObBackupObject object, PageRequest page,
            DataBackupTaskStatus... statuses) {
        return backupOperationFacade.listDataBackupTasks(QueryDataBackupTaskParam.builder().obBackupObject(object)
                .pageable(page).statusList(List.of(statuses)).build());
    }
}
