package com.veldevel.ocp.backup.internal.obsdk;

import com.veldevel.ocp.backup.internal.agent.metadb.DataBackupEntity;
import com.veldevel.ocp.backup.internal.agent.metadb.DataBackupHistoryEntity;
import com.veldevel.ocp.backup.internal.agent.metadb.DataRestoreEntity;
import com.veldevel.ocp.backup.internal.agent.metadb.LogRestoreEntity;
import com.veldevel.ocp.backup.internal.agent.metadb.RestoreHistoryEntity;
import com.veldevel.ocp.backup.internal.agent.metadb.RestoreTaskEntity;
import com.veldevel.ocp.backup.internal.obsdk.model.LogBackupInnerWrapperTask;
import com.veldevel.ocp.backup.internal.obsdk.model.LogicalObLogBackupTask;
import com.veldevel.ocp.backup.internal.obsdk.model.RestoreHistoryWrapperTask;

import jakarta.persistence.Column;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Reads and writes the task records a logical backup agent keeps in its own meta database, reached with
 * the JDBC settings of the agent's configuration ("url", "user", "password"). Rows are mapped to the
 * agent.metadb entities by their column names. The agent's tables: base_backup (data backups
 * in progress), base_backup_history (data backups done or failed), inc_backup (the
 * log backup of a cluster), oceanbase_restore and oceanbase_restore_history (restore jobs), and
 * base_data_restore and inc_data_restore (the data and log phases of a restore job).
 */
@Slf4j
public class BackupTaskAccessor {

    public static final String DATA_BACKUP_TABLE = "base_backup";
    public static final String DATA_BACKUP_HISTORY_TABLE = "base_backup_history";
    public static final String INC_BACKUP_TABLE = "inc_backup";
    public static final String RESTORE_TABLE = "oceanbase_restore";
    public static final String DATA_RESTORE_TABLE = "base_data_restore";
    public static final String INC_RESTORE_TABLE = "inc_data_restore";

    /**
     * Status of a data backup row the agent has not picked up yet.
     */
    public static final String DATA_BACKUP_BEGINNING = "beginning";
    public static final String DATA_BACKUP_DONE = "done";
    public static final String DATA_BACKUP_FAILED = "failed";
    public static final String INC_BACKUP_RUNNING = "RUNNING";

    private static final String HISTORY_COLUMNS = "cluster_name, tenant_id, data_version, backup_uri, start_time, "
            + "`current_time`, finish_time, agent_server_ip, status, error_msg";

    private final JdbcTemplate jdbcTemplate;

    public BackupTaskAccessor(Properties jdbcProperties) {
        Validate.notNull(jdbcProperties, "jdbcProperties must not be null");
        DriverManagerDataSource dataSource = new DriverManagerDataSource(jdbcProperties.getProperty("url"),
                jdbcProperties.getProperty("user"), jdbcProperties.getProperty("password"));
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * Finished restore jobs selected by the given query on oceanbase_restore_history, each with its
     * data and log restore phases.
     */
    public List<RestoreHistoryWrapperTask> getRestoreHistoryTask(String sql) {
        return jdbcTemplate.query(sql, new ColumnRowMapper<>(RestoreHistoryEntity.class)).stream()
                .map(this::withPhases).collect(Collectors.toList());
    }

    /**
     * Running restore jobs selected by the given query on oceanbase_restore, each with its data and log
     * restore phases.
     */
    public List<RestoreHistoryWrapperTask> getRunningRestoreTask(String sql) {
        return jdbcTemplate.query(sql, new ColumnRowMapper<>(RestoreTaskEntity.class)).stream()
                .map(RestoreHistoryEntity::new).map(this::withPhases).collect(Collectors.toList());
    }

    /**
     * Asks the agent to stop the restore job.
     */
    public void cancelRestoreTask(Long jobId) {
        jdbcTemplate.update("UPDATE " + RESTORE_TABLE + " SET stop_flag = 1, modify_time = ? WHERE job_id = ?",
                now(), jobId);
    }

    /**
     * Adds a restore job for the agent and returns its job id.
     */
    public Long createRestoreTask(RestoreTaskEntity task, String restoreTenantUserName, String restoreConfigUrl,
            String restoreSysPassword, String ossEndpoint, String poolList, String primaryZone, String locality) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        Timestamp now = now();
        jdbcTemplate.update(connection -> {
            PreparedStatement ps = connection.prepareStatement("INSERT INTO " + RESTORE_TABLE + " (create_time, "
                    + "modify_time, backup_cluster_name, backup_tenant_name, restore_cluster_name, "
                    + "restore_tenant_user_name, restore_tenant_name, restore_config_url, restore_sys_password, "
                    + "oss_endpoint, locality, pool_list, primary_zone, restore_uri, major_version, restore_end_time, "
                    + "status, stop_flag) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
                    Statement.RETURN_GENERATED_KEYS);
            int i = 1;
            ps.setTimestamp(i++, now);
            ps.setTimestamp(i++, now);
            ps.setString(i++, task.getBackupClusterName());
            ps.setString(i++, task.getBackupTenantName());
            ps.setString(i++, task.getRestoreClusterName());
            ps.setString(i++, restoreTenantUserName);
            ps.setString(i++, task.getRestoreTenantName());
            ps.setString(i++, restoreConfigUrl);
            ps.setString(i++, restoreSysPassword);
            ps.setString(i++, ossEndpoint);
            ps.setString(i++, locality);
            ps.setString(i++, poolList);
            ps.setString(i++, primaryZone);
            ps.setString(i++, task.getRestoreUri());
            ps.setLong(i++, task.getMajorVersion());
            ps.setTimestamp(i++, task.getRestoreEndTime());
            ps.setString(i, task.getStatus());
            return ps;
        }, keyHolder);
        return keyHolder.getKey().longValue();
    }

    /**
     * Data backup history rows selected by the given query on base_backup_history.
     */
    public List<DataBackupHistoryEntity> getDataBackupHistory(String sql) {
        return jdbcTemplate.query(sql, new ColumnRowMapper<>(DataBackupHistoryEntity.class));
    }

    /**
     * The latest data backup of the cluster and tenant, or null.
     */
    public DataBackupHistoryEntity queryLatestDataBackupHistory(String clusterName, Long tenantId) {
        List<DataBackupHistoryEntity> list = jdbcTemplate.query("SELECT " + HISTORY_COLUMNS + " FROM "
                + DATA_BACKUP_HISTORY_TABLE + " WHERE cluster_name = ? AND tenant_id = ? ORDER BY start_time DESC "
                + "LIMIT 1", new ColumnRowMapper<>(DataBackupHistoryEntity.class), clusterName, tenantId);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Failed data backups of the cluster that finished within the last days.
     */
    public List<DataBackupHistoryEntity> checkDataBackupFail(String clusterName, int thresholdDays) {
        return jdbcTemplate.query("SELECT " + HISTORY_COLUMNS + " FROM " + DATA_BACKUP_HISTORY_TABLE
                + " WHERE cluster_name = ? AND status = ? AND finish_time > ? ORDER BY finish_time DESC",
                new ColumnRowMapper<>(DataBackupHistoryEntity.class), clusterName, DATA_BACKUP_FAILED,
                Timestamp.from(OffsetDateTime.now().minusDays(thresholdDays).toInstant()));
    }

    /**
     * The latest successful data backup of each tenant of the cluster, when it finished more than the
     * given days ago.
     */
    public List<DataBackupHistoryEntity> checkTooLongNoSuccessfulDataBackup(String clusterName, int thresholdDays) {
        List<DataBackupHistoryEntity> successful = jdbcTemplate.query("SELECT " + HISTORY_COLUMNS + " FROM "
                + DATA_BACKUP_HISTORY_TABLE + " WHERE cluster_name = ? AND status = ? ORDER BY finish_time DESC",
                new ColumnRowMapper<>(DataBackupHistoryEntity.class), clusterName, DATA_BACKUP_DONE);
        Map<Long, DataBackupHistoryEntity> latestByTenant = new HashMap<>();
        successful.forEach(entity -> latestByTenant.putIfAbsent(entity.getTenantId(), entity));
        OffsetDateTime threshold = OffsetDateTime.now().minusDays(thresholdDays);
        return latestByTenant.values().stream()
                .filter(entity -> entity.getFinishTime() != null
                        && entity.getFinishTime().toInstant().isBefore(threshold.toInstant()))
                .collect(Collectors.toList());
    }

    /**
     * Data backups of the cluster still waiting to begin after the given minutes.
     */
    public List<DataBackupEntity> checkStayTooLongAtBeginningDataBackup(String clusterName, int thresholdMinutes) {
        return jdbcTemplate.query("SELECT * FROM " + DATA_BACKUP_TABLE + " WHERE cluster_name = ? AND status = ? "
                + "AND gmt_create < ?", new ColumnRowMapper<>(DataBackupEntity.class), clusterName,
                DATA_BACKUP_BEGINNING, Timestamp.from(OffsetDateTime.now().minusMinutes(thresholdMinutes).toInstant()));
    }

    public long countRunningDataBackup(String clusterName) {
        Long count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + DATA_BACKUP_TABLE
                + " WHERE cluster_name = ?", Long.class, clusterName);
        return count == null ? 0L : count;
    }

    /**
     * Asks the agent for a data backup of the cluster, or of one tenant when tenantId is not 0, to the
     * storage URI.
     */
    public void insertDataBackup(String clusterName, long tenantId, String backupType, String backupUri) {
        Timestamp now = now();
        jdbcTemplate.update("INSERT INTO " + DATA_BACKUP_TABLE + " (gmt_create, gmt_modified, cluster_name, "
                + "tenant_id, table_id, backup_type, backup_uri, status, merge_status, retry_count) "
                + "VALUES (?, ?, ?, ?, 0, ?, ?, ?, 0, 0)", now, now, clusterName, tenantId, backupType, backupUri,
                DATA_BACKUP_BEGINNING);
    }

    /**
     * Log backup rows selected by the given query on inc_backup.
     */
    public List<LogicalObLogBackupTask> getIncBackupTask(String sql) {
        return jdbcTemplate.query(sql, new ColumnRowMapper<>(LogicalObLogBackupTask.class));
    }

    /**
     * The log backup row of the cluster, or null.
     */
    public LogicalObLogBackupTask getClusterIncBackupTask(String clusterName) {
        List<LogicalObLogBackupTask> list = jdbcTemplate.query("SELECT * FROM " + INC_BACKUP_TABLE
                + " WHERE cluster_name = ? ORDER BY create_time DESC LIMIT 1",
                new ColumnRowMapper<>(LogicalObLogBackupTask.class), clusterName);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The running log backups of the cluster whose checkpoint is more than the given seconds behind now.
     */
    public List<LogBackupInnerWrapperTask> checkIncBackupDelay(String clusterName, int thresholdSeconds) {
        OffsetDateTime now = OffsetDateTime.now();
        List<LogicalObLogBackupTask> tasks = jdbcTemplate.query("SELECT * FROM " + INC_BACKUP_TABLE
                + " WHERE cluster_name = ? AND stop_flag = 0 AND checkpoint < ?",
                new ColumnRowMapper<>(LogicalObLogBackupTask.class), clusterName,
                Timestamp.from(now.minusSeconds(thresholdSeconds).toInstant()));
        return tasks.stream().map(task -> toWrapperTask(task, now)).collect(Collectors.toList());
    }

    /**
     * Adds the log backup of the cluster to the storage URI, for the tenants of the white list (all when
     * empty).
     */
    public void insertIncBackupTask(String clusterName, String tenantWhiteList, String backupUri) {
        Timestamp now = now();
        jdbcTemplate.update("INSERT INTO " + INC_BACKUP_TABLE + " (create_time, modify_time, cluster_name, "
                + "tenant_white_list, backup_uri, status, stop_flag) VALUES (?, ?, ?, ?, ?, ?, 0)", now, now,
                clusterName, tenantWhiteList, backupUri, "BEGINNING");
    }

    /**
     * Sets the stop flag of the cluster's log backup; the agent stops or resumes it.
     */
    public int updateIncBackupStopFlag(String clusterName, boolean stop) {
        return jdbcTemplate.update("UPDATE " + INC_BACKUP_TABLE + " SET stop_flag = ?, modify_time = ? "
                + "WHERE cluster_name = ?", stop ? 1 : 0, now(), clusterName);
    }

    public int updateIncBackupUri(String clusterName, String backupUri) {
        return jdbcTemplate.update("UPDATE " + INC_BACKUP_TABLE + " SET backup_uri = ?, modify_time = ? "
                + "WHERE cluster_name = ?", backupUri, now(), clusterName);
    }

    /**
     * A log backup row as a log backup task read now: its delay is the seconds from its checkpoint to now.
     */
    public static LogBackupInnerWrapperTask toWrapperTask(LogicalObLogBackupTask task, OffsetDateTime checkTime) {
        LogBackupInnerWrapperTask wrapperTask = new LogBackupInnerWrapperTask();
        wrapperTask.setClusterName(task.getClusterName());
        wrapperTask.setClusterId(task.getClusterId());
        wrapperTask.setObClusterId(task.getObClusterId());
        wrapperTask.setObTenantId(task.getObTenantId());
        wrapperTask.setTenantId(task.getTenantId());
        wrapperTask.setTenantName(task.getTenantName());
        wrapperTask.setTenantWhiteList(task.getTenantWhiteList());
        wrapperTask.setAgentServerIp(task.getAgentServerIp());
        wrapperTask.setBackupUri(task.getBackupUri());
        wrapperTask.setStatus(Boolean.TRUE.equals(task.getStopFlag()) ? "STOPPED" : task.getStatus());
        wrapperTask.setCreateTime(toOffsetDateTime(task.getCreateTime()));
        wrapperTask.setCheckpoint(toOffsetDateTime(task.getCheckpoint()));
        wrapperTask.setCheckTime(checkTime);
        if (task.getCheckpoint() != null) {
            wrapperTask.setDelay(BigDecimal.valueOf(
                    checkTime.toEpochSecond() - task.getCheckpoint().toInstant().getEpochSecond()));
        }
        return wrapperTask;
    }

    private RestoreHistoryWrapperTask withPhases(RestoreHistoryEntity restoreInfo) {
        List<DataRestoreEntity> dataPhases = jdbcTemplate.query("SELECT * FROM " + DATA_RESTORE_TABLE
                + " WHERE job_id = ? ORDER BY create_time DESC", new ColumnRowMapper<>(DataRestoreEntity.class),
                restoreInfo.getJobId());
        List<LogRestoreEntity> logPhases = jdbcTemplate.query("SELECT * FROM " + INC_RESTORE_TABLE
                + " WHERE job_id = ? ORDER BY create_time DESC", new ColumnRowMapper<>(LogRestoreEntity.class),
                restoreInfo.getJobId());
        return new RestoreHistoryWrapperTask(restoreInfo,
                dataPhases.isEmpty() ? null : new RestoreHistoryEntity(dataPhases.get(0)),
                logPhases.isEmpty() ? null : new RestoreHistoryEntity(logPhases.get(0)));
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    private static OffsetDateTime toOffsetDateTime(Timestamp timestamp) {
        return timestamp == null ? null : OffsetDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault());
    }

    /**
     * Maps a row to an entity by the @Column names of its fields; columns without a field are skipped.
     */
    private static class ColumnRowMapper<T> implements RowMapper<T> {

        private final Class<T> type;
        private final Map<String, Field> fieldsByColumn = new HashMap<>();

        ColumnRowMapper(Class<T> type) {
            this.type = type;
            for (Field field : type.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null && StringUtils.isNotEmpty(column.name())) {
                    fieldsByColumn.put(column.name().toLowerCase(Locale.ROOT), field);
                }
            }
        }

        @Override
        public T mapRow(ResultSet rs, int rowNum) throws SQLException {
            T entity;
            try {
                entity = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + type.getName(), e);
            }
            BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(entity);
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                Field field = fieldsByColumn.get(JdbcUtils.lookupColumnName(metaData, i).toLowerCase(Locale.ROOT));
                if (field == null) {
                    continue;
                }
                Object value = JdbcUtils.getResultSetValue(rs, i, field.getType());
                if (value == null && field.getType().isPrimitive()) {
                    continue;
                }
                wrapper.setPropertyValue(field.getName(), value);
            }
            return entity;
        }
    }
}
