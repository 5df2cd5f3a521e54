package com.veldevel.ocp.backup.internal.facadeimpl.proxy;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.backup.BackupOperationFacade;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.common.json.JsonUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The restore listings of a 4.x cluster, read from the restore views of the cluster stand-in: restores a user
 * started (their description is the JSON the restore task writes) and those a sampling inspection started (a
 * plain-text description) are listed apart, and each restore read alone tells who started it.
 */
@SpringBootTest
class RestoreTaskListingTest {

    @Autowired
    private BackupOperationFacade backupOperationFacade;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private final long jobId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 2_000_000_000L);
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);
    private final List<String> tenants = List.of("orders_" + suffix, "billing_" + suffix, "inspect_" + suffix);

    private StandInCluster cluster;

    @AfterEach
    void tearDown() {
        for (String view : new String[] {"CDB_OB_RESTORE_PROGRESS", "CDB_OB_RESTORE_HISTORY"}) {
            jdbcTemplate.update("DELETE FROM oceanbase." + view + " WHERE restore_tenant_name IN (?, ?, ?)",
                    tenants.toArray());
        }
        cluster.delete();
    }

    @Test
    void userAndSamplingInspectionRestoresAreListedApart() {
        cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        long clusterId = cluster.getClusterId();
        // The listings log in as root@sys, which the stand-in takes with the same password.
        cluster.addRootLogin();
        // Two restores started by a user (the second still running) and one by a sampling inspection.
        String[] descriptions = {userDescription(jobId), userDescription(jobId + 1), "TRIGGERED BY SAMPLING_INSPECT"};
        for (int i = 0; i < 3; i++) {
            String view = i == 1 ? "CDB_OB_RESTORE_PROGRESS" : "CDB_OB_RESTORE_HISTORY";
            jdbcTemplate.update("INSERT INTO oceanbase." + view + " (tenant_id, job_id, restore_tenant_name,"
                    + " restore_tenant_id, backup_tenant_name, backup_dest, status, start_timestamp, description)"
                    + " VALUES (1, ?, ?, ?, 'sales', 'file:///backup/data', ?, NOW(), ?)", jobId + i, tenants.get(i),
                    jobId + i, i == 1 ? "RESTORE_TENANT" : "SUCCESS", descriptions[i]);
        }
        ObBackupObject object = new ObBackupObject(clusterId);

        List<String> userRestores = own(backupOperationFacade.listRestoreTasks(query(object, null)), clusterId);
        List<String> inspections = own(backupOperationFacade.listSamplingInspectRestoreTasks(query(object, null)),
                clusterId);
        List<String> inspectionsOfAllClusters = own(backupOperationFacade.listSamplingInspectRestoreTasks(
                query(null, null)), clusterId);

        assertThat(userRestores).containsExactlyInAnyOrder(tenants.get(0), tenants.get(1));
        assertThat(inspections).containsExactly(tenants.get(2));
        assertThat(inspectionsOfAllClusters).containsExactly(tenants.get(2));
        assertThat(List.of(jobId, jobId + 1, jobId + 2))
                .extracting(id -> backupOperationFacade.getRestoreTask(query(object, id)).getTriggerType())
                .containsExactly("NORMAL", "NORMAL", "SAMPLING_INSPECT");
    }

    private static QueryRestoreTaskParam query(ObBackupObject object, Long taskId) {
        return QueryRestoreTaskParam.builder().obBackupObject(object).taskId(taskId).build();
    }

    /**
     * This test's restores on its own cluster in a listing; others share the stand-in.
     */
    private List<String> own(Page<RestoreHistoryTask> tasks, long clusterId) {
        return tasks.getContent().stream()
                .filter(task -> Long.valueOf(clusterId).equals(task.getRestoreClusterId())
                        && tenants.contains(task.getRestoreTenantName()))
                .map(RestoreHistoryTask::getRestoreTenantName).toList();
    }

    /**
     * A user restore's description as the restore task writes it.
     */
    private String userDescription(long restoreJobId) {
        RestoreTenantInfo.RestoreDescription description = new RestoreTenantInfo.RestoreDescription();
        description.setRestoreJobId(restoreJobId);
        description.setBackupObClusterId(jobId);
        description.setRestoreTriggerType(QueryRestoreTaskParam.RestoreTaskTriggerType.NORMAL.getValue());
        return JsonUtils.unsafeToJson(description);
    }
}
