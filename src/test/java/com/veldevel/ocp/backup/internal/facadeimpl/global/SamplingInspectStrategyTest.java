/*
 * Runs a sampling inspection strategy through its whole lifecycle on a StandInCluster that has a
 * physical file-storage backup strategy, and checks the strategy row and its ocp_task_definition
 * schedule after each step. setUp creates the cluster, inserts the backup_strategy row and
 * authenticates a user. The test creates the strategy and keeps the returned definition id, then
 * reads the strategy back by its unique name. It stops, starts and removes the strategy in that
 * order and asserts both the listed inspectEnabled flag and the definition's enabled column each
 * time. tearDown deletes by name because the ids are local to the test.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.global;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.OcpBackupSamplingInspectConfig;
import com.veldevel.ocp.backup.model.dto.request.ObSamplingInspectStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantInfoParam;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;

import java.time.OffsetTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A sampling inspection strategy that restores a 4.x cluster's physical backups into the same cluster: created
 * with its daily schedule definition, listed, stopped and started (the definition is disabled and enabled with
 * it), and removed with its definition.
 */
@SpringBootTest
class SamplingInspectStrategyTest {

    @Autowired
    private GlobalBackupService globalBackupService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Eight characters of a random UUID keep the name unique. The name also appears in the storage
     * URL and, as tearDown assumes, in the definition's arguments_json.
     */
    private final String name = "nightly_check_" + UUID.randomUUID().toString().substring(0, 8);

    private StandInCluster cluster;
    private long clusterId;

    @BeforeEach
    void setUp() {
        cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        clusterId = cluster.getClusterId();
        // The inspected cluster backs up physically to file storage.
        jdbcTemplate.update("INSERT INTO backup_strategy (cluster_id, ob_cluster_id, ob_cluster_name,"
                + " backup_dimension, type, backup_mode, storage_config_json, schedule_period_mode,"
                + " is_backup_schedule_enabled, backup_schedule_trigger_time, schedule_date_mode_json,"
                + " is_log_backup_enabled, is_clean_data_enabled) SELECT id, id, name, 'CLUSTER', 'backup',"
                + " 'PHYSICAL_BACKUP', ?, 'WEEK', 1, '02:00:00', '{}', 1, 0 FROM ob_cluster WHERE id = ?",
                "{\"obBackupStorageBaseInfo\":{\"backupStorageType\":\"BACKUP_STORAGE_FILE\",\"storageUrl\":"
                        + "\"/obbackup/" + name + "\"}}", clusterId);
        // A principal with id 1 and no authorities; the service calls in the test run under this
        // user.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                AuthenticatedUser.builder().id(1L).username("tester").build(), null, List.of()));
    }

    @AfterEach
    void tearDown() {
        // The security context is cleared first. Definitions are matched by template name plus a
        // LIKE on the strategy name, so a run that failed before capturing the definition id still
        // leaves nothing behind.
        SecurityContextHolder.clearContext();
        jdbcTemplate.update("DELETE FROM ocp_task_definition WHERE template_name ="
                + " 'BackupScheduleSamplingInspectTemplateFactory' AND arguments_json LIKE ?", "%" + name + "%");
        jdbcTemplate.update("DELETE FROM backup_sampling_inspect WHERE name = ?", name);
        jdbcTemplate.update("DELETE FROM backup_strategy WHERE cluster_id = ?", clusterId);
        cluster.delete();
    }

    @Test
    void strategyIsCreatedListedStoppedStartedAndRemovedWithItsSchedule() {
        // A window half a day away, so the schedule does not fire during the test.
        OffsetTime start = OffsetTime.now().plusHours(12).withNano(0);
        // The definition id is the first task id of the first backup-object result, and the later
        // checks treat it as an ocp_task_definition id. The end time is one hour after the start.
        Long definitionId = globalBackupService.createSamplingInspectStrategy(ObSamplingInspectStrategyParam.builder()
                .name(name).backupMode(BackupMode.PHYSICAL_BACKUP).startTime(start).endTime(start.plusHours(1))
                .obBackupObjectList(List.of(new ObBackupObject(clusterId))).restoreClusterId(clusterId)
                .restoreTenantInfoParam(RestoreTenantInfoParam.builder().name("restored_" + name).build()).build())
                .getBackupObjectOpsResultList().get(0).getTaskIdList().get(0);

        // The listed config must show the request's values: enabled, the same restore cluster,
        // exactly one backup object for this cluster, and the restore tenant name.
        OcpBackupSamplingInspectConfig listed = own();
        assertThat(listed.getInspectEnabled()).isTrue();
        assertThat(listed.getRestoreClusterId()).isEqualTo(clusterId);
        assertThat(listed.getOcpBackupObjects()).extracting(OcpBackupObject::getClusterId).containsExactly(clusterId);
        assertThat(listed.getRestoreTenantInfoParam().getName()).isEqualTo("restored_" + name);
        assertThat(enabled(definitionId)).isTrue();

        // Stop must turn off both the strategy flag and the schedule definition. Start must turn
        // both back on.
        globalBackupService.stopSamplingInspectStrategy(listed.getId());
        assertThat(own().getInspectEnabled()).isFalse();
        assertThat(enabled(definitionId)).isFalse();

        globalBackupService.startSamplingInspectStrategy(listed.getId());
        assertThat(own().getInspectEnabled()).isTrue();
        assertThat(enabled(definitionId)).isTrue();

        // After removal the name is gone from the listing and the definition row no longer exists,
        // not merely disabled.
        globalBackupService.removeSamplingInspectStrategy(listed.getId());
        assertThat(globalBackupService.listSamplingInspectStrategies(null, null).getContent())
                .noneMatch(config -> name.equals(config.getName()));
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ocp_task_definition WHERE id = ?", Long.class,
                definitionId)).isZero();
    }

    private OcpBackupSamplingInspectConfig own() {
        // Lists with both arguments null and keeps only configs with this test's name. The size
        // check makes a missing row or a duplicate name fail here, before the caller reads fields.
        List<OcpBackupSamplingInspectConfig> configs = globalBackupService.listSamplingInspectStrategies(null, null)
                .getContent().stream().filter(config -> name.equals(config.getName())).toList();
        assertThat(configs).hasSize(1);
        return configs.get(0);
    }

    /**
     * Reads the enabled column of the definition; Spring's queryForObject throws
     * EmptyResultDataAccessException if the row is gone.
     */
    private boolean enabled(long definitionId) {
        return jdbcTemplate.queryForObject("SELECT enabled FROM ocp_task_definition WHERE id = ?", Boolean.class,
                definitionId);
    }
}
