/*
 * Sets up a pre-3.0 cluster and an agent service whose one online host points at a StandInAgent.
 * It adds a file storage rooted at the temp dir and a logical strategy with cleaning enabled. It
 * then finds the clean-data task definition created with the strategy, fires it through
 * ScheduledRuns and checks both the task and the files. Three files get back-dated modification
 * times: ten days and one day inside the cluster's directory, and ten days directly in the storage
 * root. The finally block deletes every row the test inserted, plus the cluster's tasks.
 */
package com.veldevel.ocp.backup.internal.task.template;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.enums.BackupScheduleMode;
import com.veldevel.ocp.backup.internal.facadeimpl.common.BackupCommonServiceImpl;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInAgent;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupScheduleConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.schedule.TaskDefinitionScheduler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The clean-data schedule of a logical strategy with retention days on a pre-3.0 cluster, made due and fired by the
 * task scheduler: through the agent stand-in on the online host of the strategy's agent service, it removes the
 * files in the cluster's storage directory older than the retention and keeps the newer ones.
 */
@SpringBootTest
class BackupScheduleCleanDataTemplateFactoryTest {

    @Autowired
    private BackupCommonServiceImpl backupCommonService;

    @Autowired
    private TaskDefinitionScheduler taskDefinitionScheduler;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @TempDir
    Path dir;

    @Test
    void dueCleanScheduleRemovesOnlyFilesOlderThanTheRetention() throws Exception {
        // A random seven-digit suffix names the cluster, service and storage config, so rows can
        // be found and deleted by name; the same number is stored as the cluster's ob_cluster_id.
        int suffix = ThreadLocalRandom.current().nextInt(1_000_000, 9_000_000);
        String clusterName = "ledger" + suffix;
        String service = "cleaner" + suffix;
        // The random SSH port, together with the agent port, identifies this test's host row in
        // the lookup and in the delete in finally.
        int sshPort = ThreadLocalRandom.current().nextInt(20_000, 60_000);
        // The cluster's directory is named after the cluster and sits under the temp dir that
        // serves as the storage URL.
        Path storage = Files.createDirectories(dir.resolve(clusterName));
        // Ten days is past the 3-day retention set in param, so this file should be removed; the
        // one-day-old file below is within it.
        Path expired = aged(storage.resolve("backup_set_1"), 10);
        Path kept = aged(storage.resolve("backup_set_2"), 1);
        // An old file beside the cluster's directory, of no cluster of this strategy.
        Path beside = aged(dir.resolve("backup_set_0"), 10);
        // A cluster of a version with logical backup, and an agent service with its file storage and one online
        // host, which runs the agent stand-in.
        jdbcTemplate.update("INSERT INTO ob_cluster (name, ob_version, type, status, ob_cluster_id)"
                + " VALUES (?, '2.2.77', 'PRIMARY', 'RUNNING', ?)", clusterName, suffix);
        // The generated id is read back by the cluster's name, because update returns only a row
        // count.
        long clusterId = jdbcTemplate.queryForObject("SELECT id FROM ob_cluster WHERE name = ?", Long.class,
                clusterName);
        try (StandInAgent agent = new StandInAgent(null)) {
            jdbcTemplate.update("INSERT INTO host (inner_ip_address, ssh_port, publish_ports)"
                    + " VALUES ('127.0.0.1', ?, ?)", sshPort, agent.getPort() + ",1");
            // The host id is read back by the SSH port and publish ports just inserted.
            long hostId = jdbcTemplate.queryForObject("SELECT id FROM host WHERE ssh_port = ? AND publish_ports = ?",
                    Long.class, sshPort, agent.getPort() + ",1");
            // The service lists the host as ONLINE and has an empty config list.
            jdbcTemplate.update("INSERT INTO backup_restore_service (name, type, status, host_info_json_array,"
                    + " config_id_and_type_json_array) VALUES (?, 'BACKUP', 'RUNNING', ?, '[]')", service,
                    "[{\"hostId\":" + hostId + ",\"agentStatus\":\"ONLINE\"}]");
            // storage_url is the temp root, the parent of the cluster's directory, so the file
            // beside that directory lies within the storage too.
            jdbcTemplate.update("INSERT INTO backup_storage (config_name, storage_type, storage_url)"
                    + " VALUES (?, 'file', ?)", service, dir.toString());
            long storageId = jdbcTemplate.queryForObject("SELECT id FROM backup_storage WHERE config_name = ?",
                    Long.class, service);
            // createBackupStrategy runs with this user in the security context; clearing it in
            // finally keeps it from carrying over to other tests on this thread.
            SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                    AuthenticatedUser.builder().id(1L).username("tester").build(), null, List.of()));
            backupCommonService.createBackupStrategy(param(clusterId, service, storageId));
            // The definition is matched by template name and by the cluster name quoted in its
            // arguments JSON; for suffix 1234567 the pattern is %"ledger1234567"%.
            long definitionId = jdbcTemplate.queryForObject("SELECT id FROM ocp_task_definition"
                    + " WHERE template_name = ? AND arguments_json LIKE ?", Long.class,
                    BackupScheduleCleanDataTemplateFactory.NAME, "%\"" + clusterName + "\"%");
            TaskInstance instance = ScheduledRuns.fireAndAwait(jdbcTemplate, taskDefinitionScheduler,
                    taskInstanceManager, definitionId);
            // The returned instance must carry the clean template's BACKUP_TASK name and end
            // SUCCESSFUL.
            assertThat(instance).extracting(TaskInstance::getName, TaskInstance::getStatus)
                    .containsExactly(BackupScheduleCleanDataTemplateFactory.BACKUP_TASK, TaskState.SUCCESSFUL);
            // With retention 3 days, the 10-day file goes and the 1-day file stays. The 10-day
            // file in the storage root also stays, so cleaning is confined to the cluster's
            // directory.
            assertThat(expired).doesNotExist();
            assertThat(kept).exists();
            assertThat(beside).exists();
        } finally {
            SecurityContextHolder.clearContext();
            // Task rows of the cluster go first, then the definitions matched by cluster name,
            // then the strategy, service, storage, host and cluster rows.
            ScheduledRuns.deleteTasksOfCluster(jdbcTemplate, clusterId);
            jdbcTemplate.update("DELETE FROM ocp_task_definition WHERE arguments_json LIKE ?",
                    "%\"" + clusterName + "\"%");
            jdbcTemplate.update("DELETE FROM backup_strategy WHERE cluster_id = ?", clusterId);
            jdbcTemplate.update("DELETE FROM backup_restore_service WHERE name = ?", service);
            jdbcTemplate.update("DELETE FROM backup_storage WHERE config_name = ?", service);
            jdbcTemplate.update("DELETE FROM host WHERE ssh_port = ? AND inner_ip_address = '127.0.0.1'", sshPort);
            jdbcTemplate.update("DELETE FROM ob_cluster WHERE id = ?", clusterId);
        }
    }

    /**
     * Writes "data" and then sets the modification time back by whole days; days = 10 gives now
     * minus 240 hours.
     */
    private static Path aged(Path file, int days) throws IOException {
        Files.writeString(file, "data");
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(days, ChronoUnit.DAYS)));
        return file;
    }

    /**
     * Builds a logical backup of the one cluster, using the service's storage by id and name, with
     * a weekly full backup on key "1" at 02:00 UTC. Cleaning is enabled at 03:00 UTC with 3
     * retention days, which falls between the 1-day and 10-day file ages.
     */
    private ObBackupStrategyParam param(long clusterId, String service, long storageId) {
        ObBackupServiceStorageConfig storage = new ObBackupServiceStorageConfig();
        storage.setStorageId(storageId);
        storage.setConfigName(service);
        storage.setServiceName(service);
        storage.setObBackupStorageBaseInfo(ObBackupStorageBaseInfo.builder()
                .backupStorageType(BackupStorageType.BACKUP_STORAGE_FILE).storageUrl(dir.toString()).build());
        return ObBackupStrategyParam.builder().backupMode(BackupMode.LOGICAL_BACKUP)
                .obBackupObjectList(List.of(new ObBackupObject(clusterId))).obBackupServiceStorageConfig(storage)
                .obBackupScheduleConfig(ObBackupScheduleConfig.builder().backupScheduleEnabled(true)
                        .backupScheduleMode(BackupScheduleMode.WEEK)
                        .backupScheduleTime(OffsetTime.of(2, 0, 0, 0, ZoneOffset.UTC))
                        .dayAndDataBackupModelMap(Map.of("1", DataBackupMode.FULL_BACKUP))
                        .cleanEnabled(true).backupDataRetentionDays(3L)
                        .cleanScheduleTime(OffsetTime.of(3, 0, 0, 0, ZoneOffset.UTC)).build())
                .build();
    }
}
