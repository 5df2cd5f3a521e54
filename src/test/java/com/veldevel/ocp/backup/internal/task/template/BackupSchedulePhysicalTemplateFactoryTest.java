package com.veldevel.ocp.backup.internal.task.template;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.enums.BackupScheduleMode;
import com.veldevel.ocp.backup.internal.facadeimpl.common.BackupCommonServiceImpl;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupScheduleConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstanceOverview;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.schedule.TaskDefinitionScheduler;

import java.nio.file.Path;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The schedule of a physical strategy on a 4.x cluster pointed at the cluster stand-in, made due and fired by the
 * task scheduler: its first step sends a user tenant's log archive destination to the cluster, whose refusal fails
 * the step and is kept in the step log.
 */
@SpringBootTest
class BackupSchedulePhysicalTemplateFactoryTest {

    @Autowired
    private BackupCommonServiceImpl backupCommonService;

    @Autowired
    private TaskDefinitionScheduler taskDefinitionScheduler;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private SubtaskInstanceOverviewRepository subtaskRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @TempDir
    Path dir;

    @Test
    void dueScheduleFailsAtStartingLogBackupWithTheClusterRefusalInTheStepLog() throws Exception {
        // The server row points at the metadb MariaDB port, so any SQL the backup run sends to the
        // cluster reaches MariaDB.
        StandInCluster cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        long clusterId = cluster.getClusterId();
        String clusterName = cluster.getName();
        // The cluster name in quotes, as a LIKE pattern on arguments_json, finds this cluster's
        // definition and deletes it in finally.
        String named = "%\"" + clusterName + "\"%";
        try {
            // A registered cluster: its reported id, its sys tenant and the root login the backup operations use.
            jdbcTemplate.update("UPDATE ob_cluster SET ob_cluster_id = ? WHERE id = ?", clusterId, clusterId);
            // The sys tenant uses ob_tenant_id 1.
            jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status)"
                    + " VALUES (?, 1, 'sys', 'MYSQL', 'NORMAL')", clusterId);
            // Copies the stored ocp_monitor password to a root@sys row for the same cluster.
            cluster.addRootLogin();
            // createBackupStrategy runs under this user; the context is cleared in finally.
            SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                    AuthenticatedUser.builder().id(1L).username("tester").build(), null, List.of()));
            // The strategy is created before the user tenant row exists.
            backupCommonService.createBackupStrategy(param(clusterId, clusterName));
            // A user tenant added since, whose backup destinations the scheduled run sets first.
            jdbcTemplate.update("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, mode, status)"
                    + " VALUES (?, ?, ?, 'MYSQL', 'NORMAL')", clusterId, 1000 + clusterId,
                    "sales_" + UUID.randomUUID().toString().substring(0, 8));
            // The definition is the one of the physical schedule template whose arguments name
            // this cluster.
            long definitionId = jdbcTemplate.queryForObject("SELECT id FROM ocp_task_definition"
                    + " WHERE template_name = ? AND arguments_json LIKE ?", Long.class,
                    BackupSchedulePhysicalTemplateFactory.NAME, named);
            TaskInstance instance = ScheduledRuns.fireAndAwait(jdbcTemplate, taskDefinitionScheduler,
                    taskInstanceManager, definitionId);
            // The fired run must end FAILED.
            assertThat(instance).extracting(TaskInstance::getStatus).isEqualTo(TaskState.FAILED);
            // Steps of the task, in the list order the repository returns; the first is expected
            // to be the failing one.
            List<SubtaskInstanceOverview> steps = subtaskRepository.findAllByTaskId(instance.getId());
            // The first step must be named "Start log backup if necessary" and must have FAILED.
            assertThat(steps.get(0)).extracting(SubtaskInstanceOverview::getName, SubtaskInstanceOverview::getState)
                    .containsExactly("Start log backup if necessary", SubtaskState.FAILED);
            // Every step after the first is still PENDING, so none of them ran after the failure.
            assertThat(steps.subList(1, steps.size())).extracting(SubtaskInstanceOverview::getState)
                    .containsOnly(SubtaskState.PENDING);
            assertThat(jdbcTemplate.queryForObject("SELECT log_content FROM ocp_subtask_log WHERE subtask_id = ?",
                    String.class, steps.get(0).getId()))
                    .contains("Failed to set the backup destination", "You have an error in your SQL syntax",
                            "near 'SYSTEM SET log_archive_dest = 'LOCATION=file://");
        } finally {
            SecurityContextHolder.clearContext();
            // Task rows of the cluster go first, then the definition, strategy and storage rows.
            ScheduledRuns.deleteTasksOfCluster(jdbcTemplate, clusterId);
            jdbcTemplate.update("DELETE FROM ocp_task_definition WHERE arguments_json LIKE ?", named);
            jdbcTemplate.update("DELETE FROM backup_strategy WHERE cluster_id = ?", clusterId);
            // The storage config is named after the cluster, as set in param.
            jdbcTemplate.update("DELETE FROM backup_storage WHERE config_name = ?", clusterName);
            // Removes both the sys tenant and the user tenant.
            jdbcTemplate.update("DELETE FROM ob_tenant WHERE cluster_id = ?", clusterId);
            cluster.delete();
        }
    }

    /**
     * Builds a physical backup of the one cluster to file storage at the temp dir under a config
     * named after the cluster. It schedules a weekly full backup on key "1" at 02:00 UTC, and
     * startLogBackup turns on log backup.
     */
    private ObBackupStrategyParam param(long clusterId, String clusterName) {
        ObBackupServiceStorageConfig storage = new ObBackupServiceStorageConfig();
        storage.setConfigName(clusterName);
        storage.setObBackupStorageBaseInfo(ObBackupStorageBaseInfo.builder()
                .backupStorageType(BackupStorageType.BACKUP_STORAGE_FILE).storageUrl(dir.toString()).build());
        return ObBackupStrategyParam.builder().backupMode(BackupMode.PHYSICAL_BACKUP)
                .obBackupObjectList(List.of(new ObBackupObject(clusterId))).obBackupServiceStorageConfig(storage)
                .obBackupScheduleConfig(ObBackupScheduleConfig.builder().backupScheduleEnabled(true)
                        .backupScheduleMode(BackupScheduleMode.WEEK)
                        .backupScheduleTime(OffsetTime.of(2, 0, 0, 0, ZoneOffset.UTC))
                        .dayAndDataBackupModelMap(Map.of("1", DataBackupMode.FULL_BACKUP)).startLogBackup(true)
                        .build())
                .build();
    }
}
