package com.veldevel.backup.core.obsdk.operator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupTaskQueryParam;
import com.veldevel.ocp.OcpBackupApplication;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.internal.obsdk.factory.SystemBackupObOperatorFactory;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;

import java.sql.Timestamp;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The physical backup operator of a 4.x cluster, got from the system factory, against the cluster stand-in:
 * rows of the backup job and restore views map into the models (levels, progress, restore points, finished
 * and running jobs), and a command reaches the cluster as written, its refusal carrying the cluster's code.
 */
@SpringBootTest(classes = OcpBackupApplication.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MysqlPhysicalBackupOperatorTest {

    @Autowired
    private SystemBackupObOperatorFactory factory;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * A random tenant and job id in [1e9, 2e9) keeps this run's rows apart from other rows in the
     * same views; the restore rows use id and id + 1 as their job ids.
     */
    private final long id = ThreadLocalRandom.current().nextLong(1_000_000_000L, 2_000_000_000L);

    private StandInCluster cluster;

    private PhysicalBackupOperator operator;

    /**
     * The PER_CLASS lifecycle lets this non-static method use the injected fields and run once
     * before all tests.
     */
    @BeforeAll
    void setUp() {
        cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        operator = factory.createPhysicalBackupOperator(cluster.getClusterId());
    }

    @AfterAll
    void tearDown() {
        // Backup rows are found by tenant_id = id.
        for (String view : new String[] {"CDB_OB_BACKUP_JOBS", "CDB_OB_BACKUP_SET_FILES", "CDB_OB_BACKUP_TASKS"}) {
            jdbcTemplate.update("DELETE FROM oceanbase." + view + " WHERE tenant_id = ?", id);
        }
        // Restore rows all have tenant_id 1, so they are found by their job ids instead.
        for (String view : new String[] {"CDB_OB_RESTORE_PROGRESS", "CDB_OB_RESTORE_HISTORY"}) {
            jdbcTemplate.update("DELETE FROM oceanbase." + view + " WHERE job_id IN (?, ?)", id, id + 1);
        }
        cluster.delete();
    }

    @Test
    void dataBackupJobMapsWithItsRestorePointAndProgress() {
        // An incremental job 7 for backup set 3 at job_level USER_TENANT. The expected model shows
        // that level as TENANT and keeps the microseconds of the start time.
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_BACKUP_JOBS (tenant_id, job_id, backup_set_id, backup_type,"
                + " job_level, status, start_timestamp, end_timestamp, path, comment, description)"
                + " VALUES (?, 7, 3, 'INC', 'USER_TENANT', 'COMPLETED', '2024-03-01 10:00:00.123456',"
                + " '2024-03-01 11:30:00', 'file:///backup/data', 'ok', 'test')", id);
        // The backup set row for set 3 supplies the job's expected snapshot time.
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_BACKUP_SET_FILES VALUES (?, 3, '2024-03-01 10:05:00')", id);
        // Two task rows of job 7: their third columns sum to 400 and their fourth to 100, which
        // agrees with the expected dataProgress of 25.0 (100 / 400 × 100).
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_BACKUP_TASKS VALUES (?, 7, 300, 100), (?, 7, 100, 0)", id, id);

        // Exactly one task has to come back for the tenant; checkTime is left out of the
        // comparison.
        assertThat(operator.listTenantDataBackupTasks(ObTenantBackupTaskQueryParam.builder().obTenantId(id).build()))
                .singleElement().usingRecursiveComparison().ignoringFields("checkTime")
                .isEqualTo(ObDataBackupTask.builder().tenantId(id).backupSetId(3L).backupType("INC")
                        .backupLevel("TENANT").status("COMPLETED")
                        .startTime(Timestamp.valueOf("2024-03-01 10:00:00.123456"))
                        .endTime(Timestamp.valueOf("2024-03-01 11:30:00"))
                        .snapshotVersionTime(Timestamp.valueOf("2024-03-01 10:05:00"))
                        .backupDest("file:///backup/data").comment("ok").dataProgress(25.0).build());
    }

    @Test
    void restoreJobsMapRunningAndFinished() {
        // The tenant name carries the random id, so the name filter matches only these two rows.
        String tenant = "restored_" + id;
        // Both views get the same columns and most of the same values; only job id, status, finish
        // time, comment and finished bytes differ per row.
        String columns = " (tenant_id, job_id, restore_tenant_name, restore_tenant_id, backup_tenant_name,"
                + " backup_tenant_id, backup_cluster_name, backup_dest, restore_option, status, start_timestamp,"
                + " finish_timestamp, restore_scn_display, description, comment, total_bytes, finish_bytes)"
                + " VALUES (1, ?, ?, 1002, 'src', 1001, 'c1', 'file:///backup/data', 'pool_list=p1', ?,"
                + " '2024-03-02 08:00:00', ?, '2024-03-01 12:00:00.5', 'r', ?, 100, ?)";
        // A running restore with no finish time and 40 of 100 bytes done.
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_RESTORE_PROGRESS" + columns, id, tenant, "RESTORING",
                null, "still running", 40);
        // A finished restore, with job id id + 1, in the history view.
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_RESTORE_HISTORY" + columns, id + 1, tenant, "SUCCESS",
                "2024-03-02 09:00:00", "done", 100);

        // The running job is expected with no errorMsg and no completionTime, while the finished
        // one's comment 'done' is expected as its errorMsg.
        ObRestoreTask running = restoreTask(id, tenant).status("RESTORING").finishBytes(40L).build();
        ObRestoreTask finished = restoreTask(id + 1, tenant).status("SUCCESS").finishBytes(100L)
                .completionTime(Timestamp.valueOf("2024-03-02 09:00:00")).errorMsg("done").build();

        // containsExactly fixes the order: the history job comes before the running one.
        assertThat(operator.listRestoreTasks(ObRestoreTaskQueryParam.builder().restoreTenantName(tenant).build()))
                .usingRecursiveFieldByFieldElementComparator().containsExactly(finished, running);
    }

    @Test
    void commandGoesAsWrittenAndItsRefusalCarriesTheClusterCode() {
        assertThatThrownBy(() -> operator.setBackupDestination("file:///backup/dest"))
                .isInstanceOfSatisfying(OceanBaseException.class, e -> {
                    assertThat(e.getErrorCode()).isEqualTo(1064);
                    assertThat(e.getSql()).isEqualTo("ALTER SYSTEM SET backup_dest = ?");
                    assertThat(e.getMessage()).contains("near 'SYSTEM SET backup_dest = 'file:///backup/dest''");
                });
    }

    /**
     * Fields shared by both restore rows, including restore_scn_display, which is read as
     * restoreFinishTimestamp.
     */
    private static ObRestoreTask.ObRestoreTaskBuilder restoreTask(long jobId, String tenant) {
        return ObRestoreTask.builder().jobId(jobId).restoreTenantName(tenant).restoreTenantId(1002L)
                .backupTenantName("src").backupTenantId(1001L).backupClusterName("c1").backupDest("file:///backup/data")
                .restoreOption("pool_list=p1").startTime(Timestamp.valueOf("2024-03-02 08:00:00"))
                .restoreFinishTimestamp(Timestamp.valueOf("2024-03-01 12:00:00.5")).description("r").totalBytes(100L);
    }
}
