package com.veldevel.ocp.backup.internal.facadeimpl.physical;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.backup.enums.DataSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupStatus;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Secondary backup tasks of a 4.x cluster as listed from its metadb secondary data sets, secondary strategy and
 * copied log pieces, the log tasks of a pre-4.0 cluster as its stand-in shows them, paged, and the clean parameter
 * of a pre-4.0 cluster, sent to the cluster stand-in and refused.
 */
@SpringBootTest
class PhysicalSecondaryBackupServiceImplTest {

    @Autowired
    private PhysicalSecondaryBackupServiceImpl secondaryBackupService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * One random suffix is shared by the two tenant names and the copy destination, so the
     * expected tuples can be matched exactly.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);
    private final String sales = "sales_" + suffix;
    private final String audit = "audit_" + suffix;
    private final String copies = "oss://copies/" + suffix;
    /**
     * Dropping the nanoseconds gives at() and utc() one whole-second base, for both the inserted
     * times and the expected ones.
     */
    private final LocalDateTime now = LocalDateTime.now().withNano(0);

    private StandInCluster cluster;
    private long clusterId;

    @BeforeEach
    void setUp() {
        cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        clusterId = cluster.getClusterId();
        // Each pair is {ob_tenant_id, name}; every tenant is MYSQL mode and NORMAL.
        for (Object[] tenant : new Object[][] {{1L, "sys"}, {1001L, sales}, {1002L, audit}}) {
            jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status)"
                    + " VALUES (?, ?, ?, 'MYSQL', 'NORMAL')", clusterId, tenant[0], tenant[1]);
        }
    }

    @AfterEach
    void tearDown() {
        SecurityContextHolder.clearContext();
        // Rows that point at tenants or the cluster go first, then the tenants, then the cluster.
        jdbcTemplate.update("DELETE FROM backup_data_set WHERE cluster_id = ?", clusterId);
        jdbcTemplate.update("DELETE FROM backup_log_piece WHERE cluster_id = ?", clusterId);
        jdbcTemplate.update("DELETE FROM backup_strategy WHERE cluster_id = ?", clusterId);
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE cluster_id = ?", clusterId);
        cluster.delete();
    }

    @Test
    void dataTasksAreTheSecondaryDataSetsOfTheTenantsTheUserMayRead() {
        // Two secondary sets and one ordinary backup set that reuses sales' set id 3. The first
        // assertion shows the ordinary set is left out and COMPLETED is reported as DONE.
        insertDataSet(1001L, 3L, "secondary_backup", "COMPLETED");
        insertDataSet(1002L, 4L, "secondary_backup", "FAILED");
        insertDataSet(1001L, 3L, "backup", "COMPLETED");

        assertThat(listData(List.of())).extracting(DataSecondaryBackupTask::getTenantName,
                DataSecondaryBackupTask::getBackupSetId, DataSecondaryBackupTask::getStatus,
                DataSecondaryBackupTask::getBackupDest).containsExactlyInAnyOrder(
                        tuple(sales, 3L, DataSecondaryBackupStatus.DONE, copies),
                        tuple(audit, 4L, DataSecondaryBackupStatus.FAILED, copies));
        // Filtering on DONE leaves only sales, because audit's set is FAILED.
        assertThat(listData(List.of(DataSecondaryBackupStatus.DONE))).extracting(DataSecondaryBackupTask::getTenantName)
                .containsExactly(sales);

        // The authority names the metadb row id of audit (ob_tenant.id), not its ob_tenant_id
        // 1002.
        long auditId = jdbcTemplate.queryForObject("SELECT id FROM ob_tenant WHERE cluster_id = ? AND name = ?",
                Long.class, clusterId, audit);
        // With only audit readable, the same unfiltered listing shrinks to audit's task.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("reader", null,
                AuthorityUtils.createAuthorityList("TENANT:READ:" + auditId)));
        assertThat(listData(List.of())).extracting(DataSecondaryBackupTask::getTenantName).containsExactly(audit);
    }

    @Test
    void logTasksFollowTheSecondaryStrategyAndTheLatestRoundOfCopiedPieces() {
        // The secondary strategy, created 72 hours ago, stores the copy destination as its storage
        // URL; audit has no pieces, so its task reports this destination.
        jdbcTemplate.update("INSERT INTO backup_strategy (cluster_id, backup_dimension, type, storage_config_json,"
                + " create_time) VALUES (?, 'CLUSTER', 'secondary_backup', ?, ?)", clusterId,
                "{\"obBackupStorageBaseInfo\":{\"storageUrl\":\"" + copies + "\"}}", at(-72));
        // Round 2 is the latest: its earliest piece by start_ts gives the start, its latest the checkpoint.
        insertPiece(1L, at(-60), at(-59), at(-58));
        // In round 2 the piece with start_ts -20 is the earliest, and its start_time of -19
        // becomes the start. The piece with start_ts -10 is the latest, and its checkpoint_ts of
        // -5 becomes the checkpoint. Round 1's -58 and -59 are ignored.
        insertPiece(2L, at(-10), at(-5), at(-9));
        insertPiece(2L, at(-20), at(-15), at(-19));

        List<LogSecondaryBackupTask> tasks = secondaryBackupService.listLogSecondaryBackupTasks(
                QueryLogSecondaryBackupTaskParam.builder().obBackupObject(new ObBackupObject(clusterId)).build())
                .getContent();

        // Sales takes its destination and times from its pieces; audit has none, so it is DOING
        // with the strategy's destination and null times. The sys tenant is not expected at all.
        assertThat(tasks).extracting(LogSecondaryBackupTask::getTenantName, LogSecondaryBackupTask::getStatus,
                LogSecondaryBackupTask::getBackupDest, LogSecondaryBackupTask::getStartTime,
                LogSecondaryBackupTask::getCheckpoint).containsExactlyInAnyOrder(
                        tuple(sales, LogSecondaryBackupStatus.DOING, copies + "/logs", utc(-19), utc(-5)),
                        tuple(audit, LogSecondaryBackupStatus.DOING, copies, null, null));
    }

    @Test
    void logTasksOfAPre4ClusterComePagedAsAsked() {
        // This version marks the cluster as pre-4.0, which switches log tasks to the
        // CDB_OB_BACKUP_BACKUP_ARCHIVELOG_SUMMARY view.
        jdbcTemplate.update("UPDATE ob_cluster SET ob_version = '3.2.4.0' WHERE id = ?", clusterId);
        // The remainder's magnitude is below 1_000_000_000, so Math.abs cannot overflow, and the
        // ids fall in [1_000_000, 1_001_000_000).
        long firstTenant = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000L) + 1_000_000L;
        // These view rows carry random tenant ids rather than the cluster id, so tearDown would
        // miss them; finally removes them even when an assertion fails.
        try {
            for (long obTenantId : new long[] {firstTenant, firstTenant + 1}) {
                jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_BACKUP_BACKUP_ARCHIVELOG_SUMMARY (tenant_id,"
                        + " log_archive_round, status, min_first_time, max_next_time) VALUES (?, 1, 'DOING', ?, ?)",
                        obTenantId, at(-2), at(-1));
            }

            // PageRequest.of(1, 1) asks for the second page of size one. With two rows the total
            // is 2, and the page holds firstTenant + 1 only if rows are ordered by tenant id
            // ascending.
            Page<LogSecondaryBackupTask> page = secondaryBackupService.listLogSecondaryBackupTasks(
                    QueryLogSecondaryBackupTaskParam.builder().obBackupObject(new ObBackupObject(clusterId))
                            .pageable(PageRequest.of(1, 1)).build());

            assertThat(page.getTotalElements()).isEqualTo(2);
            assertThat(page.getContent()).extracting(LogSecondaryBackupTask::getObTenantId)
                    .containsExactly(firstTenant + 1);
        } finally {
            jdbcTemplate.update("DELETE FROM oceanbase.CDB_OB_BACKUP_BACKUP_ARCHIVELOG_SUMMARY WHERE tenant_id IN"
                    + " (?, ?)", firstTenant, firstTenant + 1);
        }
    }

    @Test
    void cleanParameterOfAPre4ClusterIsSentAsItsSecondaryDestOption() {
        // Pre-4.0 plus a root login lets the call reach the cluster. The expected failure carries
        // the prepared SQL and a message showing the bound value, where 7 days becomes
        // recovery_window=7d.
        jdbcTemplate.update("UPDATE ob_cluster SET ob_version = '3.2.4.0' WHERE id = ?", clusterId);
        cluster.addRootLogin();

        assertThatThrownBy(() -> secondaryBackupService.setSecondaryBackupCleanParameter(clusterId, true, 7L))
                .isInstanceOfSatisfying(OceanBaseException.class, e -> {
                    assertThat(e.getSql()).isEqualTo("ALTER SYSTEM SET backup_backup_dest_option = ?");
                    assertThat(e.getMessage()).contains("= 'recovery_window=7d&auto_delete_obsole");
                });
    }

    private List<DataSecondaryBackupTask> listData(List<DataSecondaryBackupStatus> statusList) {
        // Lists data tasks for the whole cluster with the given statuses; an empty list means no
        // status filter, as the first assertion shows.
        return secondaryBackupService.listDataSecondaryBackupTasks(QueryDataSecondaryBackupTaskParam.builder()
                .obBackupObject(new ObBackupObject(clusterId)).statusList(statusList).build()).getContent();
    }

    private void insertDataSet(long obTenantId, long backupSetId, String purpose, String status) {
        // Looks the tenant up by ob_tenant_id so tenant_id gets its metadb id. Every set is a
        // FULL_BACKUP with the shared copy destination.
        jdbcTemplate.update("INSERT INTO backup_data_set (cluster_id, tenant_id, ob_tenant_id, backup_set_id,"
                + " data_backup_mode, status, backup_purpose_type, backup_dest) SELECT cluster_id, id, ob_tenant_id,"
                + " ?, 'FULL_BACKUP', ?, ?, ? FROM ob_tenant WHERE cluster_id = ? AND ob_tenant_id = ?", backupSetId,
                status, purpose, copies, clusterId, obTenantId);
    }

    private void insertPiece(long round, Timestamp startTs, Timestamp checkpointTs, Timestamp startTime) {
        // Every piece belongs to sales (1001), is DOING and secondary, and stores the copy
        // destination with /logs appended.
        jdbcTemplate.update("INSERT INTO backup_log_piece (cluster_id, ob_tenant_id, secondary_round_id, start_ts,"
                + " checkpoint_ts, status, backup_dest, backup_purpose_type, start_time) VALUES (?, 1001, ?, ?, ?,"
                + " 'DOING', ?, 'secondary_backup', ?)", clusterId, round, startTs, checkpointTs,
                copies + "/logs", startTime);
    }

    private Timestamp at(int hours) {
        // A time the given number of hours from the fixed base; negative values are in the past.
        return Timestamp.valueOf(now.plusHours(hours));
    }

    private OffsetDateTime utc(int hours) {
        // Converting the Timestamp to an Instant reads it in the JVM default zone, and the result
        // is then shown at UTC for comparison with the service's OffsetDateTime fields.
        return at(hours).toInstant().atOffset(ZoneOffset.UTC);
    }
}
