/*
 * Drives one physical backup strategy through create, update and remove on
 * BackupCommonServiceImpl, against a StandInCluster registered in metadb. After each step it
 * checks the strategy, its backup_storage row and its schedule definition. setUp makes the metadb
 * row look registered, with ob_cluster_id equal to its own id, a sys tenant and a root login. It
 * also places an authenticated user in the security context. tearDown clears that context, then
 * deletes the strategies, storage rows, schedules, task rows and tenants tied to this cluster
 * before deleting the cluster itself. param builds the same request for any storage directory, so
 * create and update differ only in the URL.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.common;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.enums.BackupScheduleMode;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupScheduleConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;

import java.nio.file.Path;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A physical cluster strategy with file storage, as a caller sets it on a 4.x cluster in metadb pointed at the
 * cluster stand-in: created with its storage row and schedule, moved to another directory (which lists the
 * cluster's log backups), and removed with its storage row and schedule.
 */
@SpringBootTest
class BackupCommonServiceImplTest {

    @Autowired
    private BackupCommonServiceImpl backupCommonService;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @TempDir
    Path dir;

    private StandInCluster cluster;
    private long clusterId;
    private String clusterName;

    @BeforeEach
    void setUp() {
        // The cluster's row id and name come from the StandInCluster and are used as keys
        // throughout the test and cleanup.
        cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        clusterId = cluster.getClusterId();
        clusterName = cluster.getName();
        // A registered cluster has its reported id, its sys tenant and the root login the backup operations use.
        jdbcTemplate.update("UPDATE ob_cluster SET ob_cluster_id = ? WHERE id = ?", clusterId, clusterId);
        jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status)"
                + " VALUES (?, 1, 'sys', 'MYSQL', 'NORMAL')", clusterId);
        cluster.addRootLogin();
        // The strategy operations read the current user from the security context: user id 1, with
        // no credentials and no authorities.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                AuthenticatedUser.builder().id(1L).username("tester").build(), null, List.of()));
    }

    @AfterEach
    void tearDown() {
        SecurityContextHolder.clearContext();
        // Strategy and storage rows are removed first. Storage rows are found by the config name,
        // which param sets to the cluster name.
        jdbcTemplate.update("DELETE FROM backup_strategy WHERE cluster_id = ?", clusterId);
        jdbcTemplate.update("DELETE FROM backup_storage WHERE config_name = ?", clusterName);
        // The name is matched with its surrounding JSON quotes, so a cluster whose name only
        // contains this one is not touched.
        jdbcTemplate.update("DELETE FROM ocp_task_definition WHERE arguments_json LIKE ?", "%\"" + clusterName + "\"%");
        // The move submits a log backup update when the stand-in lists log archives (of any test's tenants).
        String subtasks = "SELECT s.id FROM ocp_subtask_instance s JOIN ocp_task_instance t ON s.task_id = t.id"
                + " WHERE t.cluster_id = ?";
        // Logs and failed records refer to subtasks, and subtasks refer to tasks. Deleting in this
        // order never leaves a child without its parent.
        jdbcTemplate.update("DELETE FROM ocp_subtask_log WHERE subtask_id IN (" + subtasks + ")", clusterId);
        jdbcTemplate.update("DELETE FROM ocp_subtask_failed_record WHERE subtask_id IN (" + subtasks + ")", clusterId);
        jdbcTemplate.update("DELETE FROM ocp_subtask_instance WHERE task_id IN (SELECT id FROM ocp_task_instance"
                + " WHERE cluster_id = ?)", clusterId);
        jdbcTemplate.update("DELETE FROM ocp_task_instance WHERE cluster_id = ?", clusterId);
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE cluster_id = ?", clusterId);
        // The cluster row goes last, after every row that refers to it.
        cluster.delete();
    }

    @Test
    void physicalClusterStrategyIsCreatedMovedAndRemoved() {
        backupCommonService.createBackupStrategy(param(dir.toString()));
        // The storage id is kept so the checks below can confirm the same row is updated and then
        // deleted.
        Long storageId = backupStrategyService.getClusterStrategy(clusterId).getObBackupServiceStorageConfig()
                .getStorageId();
        // Creating the strategy with the schedule enabled adds exactly one physical schedule
        // definition for this cluster.
        assertThat(scheduleCount()).isOne();

        String moved = dir.resolve("moved").toString();
        // The update sends the same request with only the storage URL changed.
        backupCommonService.updateBackupStrategy(param(moved));

        assertThat(backupStrategyService.getClusterStrategy(clusterId).getObBackupServiceStorageConfig()
                .getObBackupStorageBaseInfo().getStorageUrl()).isEqualTo(moved);
        // The existing storage row is rewritten in place rather than replaced by a new one.
        assertThat(jdbcTemplate.queryForObject("SELECT storage_url FROM backup_storage WHERE id = ?", String.class,
                storageId)).isEqualTo(moved);

        backupCommonService.removeBackupStrategy(new ObBackupObject(clusterId));

        // Removal clears the strategy, its storage row and its schedule together.
        assertThat(backupStrategyService.getClusterStrategy(clusterId)).isNull();
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM backup_storage WHERE id = ?", Long.class,
                storageId)).isZero();
        assertThat(scheduleCount()).isZero();
    }

    private long scheduleCount() {
        // Counts only definitions from the physical schedule template whose arguments name this
        // cluster.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ocp_task_definition WHERE template_name ="
                + " 'BackupSchedulePhysicalTemplateFactory' AND arguments_json LIKE ?", Long.class,
                "%\"" + clusterName + "\"%");
    }

    private ObBackupStrategyParam param(String storageUrl) {
        ObBackupServiceStorageConfig storage = new ObBackupServiceStorageConfig();
        storage.setConfigName(clusterName);
        storage.setObBackupStorageBaseInfo(ObBackupStorageBaseInfo.builder()
                .backupStorageType(BackupStorageType.BACKUP_STORAGE_FILE).storageUrl(storageUrl).build());
        // Weekly at 02:00 UTC, with a full backup on day "1" and log backup started.
        return ObBackupStrategyParam.builder()
                .backupMode(BackupMode.PHYSICAL_BACKUP)
                .obBackupObjectList(List.of(new ObBackupObject(clusterId)))
                .obBackupServiceStorageConfig(storage)
                .obBackupScheduleConfig(ObBackupScheduleConfig.builder()
                        .backupScheduleEnabled(true).backupScheduleMode(BackupScheduleMode.WEEK)
                        .backupScheduleTime(OffsetTime.of(2, 0, 0, 0, ZoneOffset.UTC))
                        .dayAndDataBackupModelMap(Map.of("1", DataBackupMode.FULL_BACKUP)).startLogBackup(true)
                        .build())
                .build();
    }
}
