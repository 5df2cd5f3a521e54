/*
 * Checks that a failed data backup alarm appears in BackupCommonServiceImpl.listAlarms under the
 * metadb cluster row it belongs to. The alarm is raised by calling the private
 * sendDataBackupFailAlarm of the unwrapped BackupAlarmService directly. The test writes two
 * ob_cluster rows that share one name but have different ob_cluster_id values, plus a tenant on
 * the first row, and raises one alarm for each id. It then lists the active alarms of the first
 * row under the US locale. Each test instance draws a random ob_cluster_id and embeds it in the
 * cluster name, so cleanUp deletes only this run's alarms, tenants and clusters.
 */
package com.veldevel.ocp.backup.internal.alarm;

import static com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster.insert;
import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.backup.enums.BackupAlarmType;
import com.veldevel.ocp.backup.internal.agent.metadb.DataBackupHistoryEntity;
import com.veldevel.ocp.backup.internal.facadeimpl.common.BackupCommonServiceImpl;
import com.veldevel.ocp.backup.model.BackupAlarm;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.request.QueryAlarmParam;
import com.veldevel.ocp.backup.model.dto.response.BackupAlarmStatics;

import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The backup alarm job: a failed data backup raises an alarm that is listed for its backup object.
 */
@SpringBootTest
class BackupAlarmServiceTest {

    @Autowired
    private BackupAlarmService backupAlarmService;

    @Autowired
    private BackupCommonServiceImpl backupCommonService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The range is 1e12 to 9e12, so the standby's id (one higher) stays a 13-digit number like the
     * primary's.
     */
    private final long obClusterId = ThreadLocalRandom.current().nextLong(1_000_000_000_000L, 9_000_000_000_000L);

    private final String clusterName = "alarm" + obClusterId;

    @AfterEach
    void cleanUp() {
        // The locale context is bound to the thread, so the US locale the test sets is reset here
        // before the next test runs.
        LocaleContextHolder.resetLocaleContext();
        // The pattern has no leading %, so it matches only targets that begin with this cluster's
        // name. The comma after the name keeps it from matching a cluster whose name only starts
        // with this one.
        jdbcTemplate.update("DELETE FROM ocp_alarm WHERE target LIKE ?", "ob_cluster_name=" + clusterName + ",%");
        // Tenants go first because they are found through the cluster rows by name. Once those
        // rows are deleted, the subquery would match nothing.
        jdbcTemplate.update("DELETE FROM ob_tenant WHERE cluster_id IN (SELECT id FROM ob_cluster WHERE name = ?)",
                clusterName);
        jdbcTemplate.update("DELETE FROM ob_cluster WHERE name = ?", clusterName);
    }

    /**
     * The alarm of the primary's failed backup is listed with its tenant, error and English name;
     * the alarm of the standby of the same name (another ob cluster id) is not.
     */
    @Test
    void failedDataBackupAlarmIsListedForItsCluster() {
        // insert returns the generated metadb id, which is not obClusterId. The listing is queried
        // by this id, while the alarm target carries obClusterId.
        long clusterId = insert(jdbcTemplate,
                "INSERT INTO ob_cluster (name, ob_cluster_id, ob_version, type, status) "
                + "VALUES (?, ?, '4.2.1.0', 'PRIMARY', 'RUNNING')", clusterName, obClusterId);
        // This row has the same name and an ob_cluster_id one higher. Its alarm must stay out of
        // the primary's listing, so a match on the name alone is not enough.
        insert(jdbcTemplate, "INSERT INTO ob_cluster (name, ob_cluster_id, ob_version, type, status) "
                + "VALUES (?, ?, '4.2.1.0', 'STANDBY', 'RUNNING')", clusterName, obClusterId + 1);
        // Tenant 1002 matches the tenantId of the built history entity. The alarm takes its
        // tenant_name label, tenant1, from this row.
        insert(jdbcTemplate, "INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name) VALUES (?, 1002, 'tenant1')",
                clusterId);

        sendDataBackupFailAlarm(obClusterId, "disk full");
        sendDataBackupFailAlarm(obClusterId + 1, "standby failed");

        // The alarm name is localized, so the locale is fixed to get the English text asserted
        // below.
        LocaleContextHolder.setLocale(Locale.US);
        BackupAlarmStatics statics = backupCommonService.listAlarms(QueryAlarmParam.builder()
                .obBackupObject(new ObBackupObject(clusterId)).status(OcpAlarmStatus.ACTIVE)
                .pageable(PageRequest.of(0, 10)).build());

        // Two alarms were raised, but only the primary's belongs to this cluster row.
        assertThat(statics.getAlarms()).hasSize(1);
        BackupAlarm alarm = statics.getAlarms().get(0);
        assertThat(alarm.getName()).isEqualTo("Data backup failed");
        assertThat(alarm.getAlarm().getAlarmType()).isEqualTo(BackupAlarmType.DATA_BACKUP_FAIL.getValue());
        // The trailing comma keeps the check from passing on an id that merely starts with
        // obClusterId.
        assertThat(alarm.getAlarm().getTarget()).contains("ob_cluster_id=" + obClusterId + ",");
        assertThat(alarm.getAlarm().getLabels()).containsEntry("tenant_name", "tenant1")
                .containsEntry("error_message", "disk full")
                .containsEntry("__ob_cluster.id", String.valueOf(clusterId));
        // Counts are kept per alarm type, and only DATA_BACKUP_FAIL occurs, once.
        assertThat(statics.getTypeNumStatics()).isEqualTo(Map.of(BackupAlarmType.DATA_BACKUP_FAIL, 1));
    }

    /**
     * Raises the alarm as the detection does for each failed task it finds; finding the task
     * needs the cluster itself, which can't be had here.
     */
    private void sendDataBackupFailAlarm(long taskObClusterId, String errorMsg) {
        // One instant serves as the start, finish and current time of the failed task.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DataBackupHistoryEntity task = DataBackupHistoryEntity.builder().clusterName(clusterName)
                .obClusterId(taskObClusterId).tenantId(1002L).status("failed").startTime(now).finishTime(now)
                .currentTime(now).agentServerIp("127.0.0.1").errorMsg(errorMsg).build();
        // AopTestUtils unwraps any Spring proxy so reflection finds the private method on the real
        // bean. The cast to Object selects the instance-target overload of invokeMethod rather
        // than the Class overload.
        ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getUltimateTargetObject(backupAlarmService),
                "sendDataBackupFailAlarm", task);
    }
}
