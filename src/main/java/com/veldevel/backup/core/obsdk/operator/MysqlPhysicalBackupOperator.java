/*
 * Runs backup, archive and restore commands, and reads their state through SQL queries. Each query
 * method collects filters in a Conditions object, wraps the version-specific source query as a
 * derived table (aliased t, p or r), then appends the WHERE clause and an ORDER BY and binds the
 * collected args in the same order. The version check is made again on every call, so one instance
 * follows the connected cluster. Methods named "latest" sort newest first and then keep one row
 * per tenant through latestPerTenant. Restore and recover-table statements bind paths, times and
 * options as parameters; tenant names and table lists go into the SQL text only after identifier
 * or the table list pattern has handled them.
 */
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.model.page.PageRequest;
import com.veldevel.backup.core.obsdk.AbstractBackupOperator;
import com.veldevel.backup.core.obsdk.enums.RestoreMethod;
import com.veldevel.backup.core.obsdk.model.ObBackupDeleteTask;
import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.model.ObRecoverTableTask;
import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.backup.core.obsdk.option.ObBackupDestOption;
import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
import com.veldevel.backup.core.obsdk.param.ObBackupDeleteTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRecoverTableTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantLogBackupTaskQueryParam;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * The physical backup operator of a MySQL-mode sys tenant. Commands are the cluster's ALTER SYSTEM
 * statements; queries read the CDB_OB_* backup, archive, piece, restore and clean views, choosing
 * the views of the connected cluster's version (before or from 4.0) and mapping both onto the same
 * models: backup types FULL/INC and job statuses DOING/COMPLETED/FAILED/CANCELED.
 */
@Slf4j
public class MysqlPhysicalBackupOperator extends AbstractBackupOperator implements PhysicalBackupOperator {

    /**
     * Six fraction digits, so a restore time with nanoseconds is cut to microseconds; the pattern
     * has no offset field, so the cluster gets the wall-clock time in the option's own offset.
     */
    private static final DateTimeFormatter RESTORE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    /**
     * Table lists of a table restore, such as "`db1`.`t1`,`db2`.*" or "`db1`.`t1`:`db1`.`t2`".
     */
    private static final Pattern OBJECT_LIST = Pattern.compile("[\\w$`.,:*\\s]+");

    /**
     * Status of a piece that is no longer written; the three frozen-piece queries filter on it.
     */
    private static final String FROZEN = "FROZEN";
    private static final String FULL = "FULL";
    private static final String COMPLETED = "COMPLETED";
    private static final String FAILED = "FAILED";
    /**
     * Terminal job statuses; runningConditions treats any other status as running, including
     * statuses before 4.0 that the status CASE passes through unchanged.
     */
    private static final List<String> FINISHED_STATUSES = Arrays.asList(COMPLETED, FAILED, "CANCELED");
    /**
     * Status of an archive that is still running; only such archives are checked for delay.
     */
    private static final String LOG_BACKUP_DOING = "DOING";

    /**
     * Cluster parameter that holds a list of key=value options; the next two keys are entries
     * inside it.
     */
    private static final String BACKUP_DEST_OPTION = "backup_dest_option";
    private static final String PIECE_SWITCH_INTERVAL = "log_archive_piece_switch_interval";
    private static final String BACKUP_COPIES = "backup_copies";

    /**
     * Running jobs and history are merged with UNION ALL so one filter covers both. data_progress
     * is the percent of finished macro blocks over all tasks of the job, e.g. 50 of 200 gives
     * 25.00; NULLIF turns a zero total into NULL instead of dividing by zero.
     * snapshot_version_time is the largest min_restore_scn_display among the set's files.
     * check_time is the cluster's own clock.
     */
    private static final String DATA_TASKS_V4 = "SELECT j.tenant_id, j.backup_set_id, j.backup_type,"
            + " CASE WHEN j.job_level = 'CLUSTER' THEN 'CLUSTER' ELSE 'TENANT' END AS backup_level,"
            + " NULL AS backup_data_version, j.status, j.start_timestamp AS start_time,"
            + " j.end_timestamp AS end_time, j.path AS backup_dest, j.comment, j.description,"
            + " NOW(6) AS check_time,"
            + " (SELECT MAX(f.min_restore_scn_display) FROM oceanbase.CDB_OB_BACKUP_SET_FILES f"
            + " WHERE f.tenant_id = j.tenant_id AND f.backup_set_id = j.backup_set_id) AS snapshot_version_time,"
            + " (SELECT ROUND(SUM(k.finish_macro_block_count) * 100 / NULLIF(SUM(k.macro_block_count), 0), 2)"
            + " FROM oceanbase.CDB_OB_BACKUP_TASKS k WHERE k.tenant_id = j.tenant_id AND k.job_id = j.job_id)"
            + " AS data_progress"
            + " FROM (SELECT tenant_id, job_id, backup_set_id, backup_type, job_level, status, start_timestamp,"
            + " end_timestamp, path, comment, description FROM oceanbase.CDB_OB_BACKUP_JOBS"
            + " UNION ALL SELECT tenant_id, job_id, backup_set_id, backup_type, job_level, status, start_timestamp,"
            + " end_timestamp, path, comment, description FROM oceanbase.CDB_OB_BACKUP_JOB_HISTORY) j";

    private static final String DATA_TASKS_V3 = "SELECT b.tenant_id, b.backup_set_id,"
            + " CASE b.backup_type WHEN 'D' THEN 'FULL' WHEN 'I' THEN 'INC' ELSE b.backup_type END AS backup_type,"
            + " CASE WHEN b.tenant_id = 1 THEN 'CLUSTER' ELSE 'TENANT' END AS backup_level,"
            + " b.backup_data_version,"
            + " CASE WHEN b.status = 'FINISH' AND b.result = 0 THEN 'COMPLETED'"
            + " WHEN b.status = 'FINISH' THEN 'FAILED' ELSE b.status END AS status,"
            + " b.start_time, b.end_time, b.backup_dest, CAST(NULLIF(b.result, 0) AS CHAR) AS comment,"
            + " NULL AS description, NOW(6) AS check_time,"
            + " FROM_UNIXTIME(b.snapshot_version / 1000000) AS snapshot_version_time,"
            + " ROUND(b.finish_macro_block_count * 100 / NULLIF(b.macro_block_count, 0), 2) AS data_progress"
            + " FROM (SELECT tenant_id, backup_set_id, backup_type, backup_data_version, status, result, start_time,"
            + " end_time, backup_dest, snapshot_version, macro_block_count, finish_macro_block_count"
            + " FROM oceanbase.__all_virtual_backup_task"
            + " UNION ALL SELECT tenant_id, backup_set_id, backup_type, backup_data_version, status, result,"
            + " start_time, end_time, backup_dest, snapshot_version, macro_block_count, finish_macro_block_count"
            + " FROM oceanbase.__all_backup_task_history) b";

    /**
     * Only rows with dest_no 0 are read. Columns are renamed to the names used before 4.0 so both
     * map onto ObLogBackupTask. delay is in seconds: a checkpoint 90,000,000 microseconds behind
     * NOW(6) gives 90.
     */
    private static final String LOG_TASKS_V4 = "SELECT tenant_id, round_id AS log_archive_round, status,"
            + " start_scn_display AS min_first_time, checkpoint_scn_display AS max_next_time,"
            + " path AS backup_dest, NOW(6) AS check_time,"
            + " TIMESTAMPDIFF(MICROSECOND, checkpoint_scn_display, NOW(6)) / 1000000 AS delay"
            + " FROM oceanbase.CDB_OB_ARCHIVELOG WHERE dest_no = 0";

    /**
     * Same columns as the 4.0 query; delay is measured from max_next_time.
     */
    private static final String LOG_TASKS_V3 = "SELECT tenant_id, log_archive_round, status, min_first_time,"
            + " max_next_time, backup_dest, NOW(6) AS check_time,"
            + " TIMESTAMPDIFF(MICROSECOND, max_next_time, NOW(6)) / 1000000 AS delay"
            + " FROM oceanbase.CDB_OB_BACKUP_ARCHIVELOG";

    /**
     * create_date is NULL here; output_bytes is only reported from 4.0.
     */
    private static final String PIECES_V4 = "SELECT tenant_id, dest_id, round_id, piece_id AS backup_piece_id,"
            + " status, start_scn_display AS start_ts, checkpoint_scn_display AS checkpoint_ts,"
            + " max_scn_display AS max_ts, path, NULL AS create_date, output_bytes"
            + " FROM oceanbase.CDB_OB_ARCHIVELOG_PIECE_FILES";

    /**
     * Only copy 0 of each piece is read, so extra backup copies do not show up as duplicate
     * pieces.
     */
    private static final String PIECES_V3 = "SELECT tenant_id, NULL AS dest_id, round_id, backup_piece_id, status,"
            + " start_ts, checkpoint_ts, max_ts, backup_dest AS path, CAST(create_date AS CHAR) AS create_date,"
            + " NULL AS output_bytes FROM oceanbase.CDB_OB_BACKUP_PIECE_FILES WHERE copy_id = 0";

    /**
     * The two %s slots are completion time and error message; the progress view fills both with
     * NULL and the history view with finish_timestamp and comment.
     */
    private static final String RESTORE_COLUMNS_V4 = "job_id, NULL AS external_job_id, restore_tenant_name,"
            + " restore_tenant_id, backup_tenant_name, backup_tenant_id, backup_cluster_name,"
            + " NULL AS backup_cluster_id, backup_dest, restore_option, NULL AS white_list, status,"
            + " start_timestamp AS start_time, %s AS completion_time, restore_scn_display AS restore_finish_timestamp,"
            + " description, %s AS error_msg, total_bytes, finish_bytes";

    /**
     * Both parts keep only rows whose tenant_id is 1.
     */
    private static final String RESTORE_TASKS_V4 = "SELECT " + String.format(RESTORE_COLUMNS_V4, "NULL", "NULL")
            + " FROM oceanbase.CDB_OB_RESTORE_PROGRESS WHERE tenant_id = 1"
            + " UNION ALL SELECT " + String.format(RESTORE_COLUMNS_V4, "finish_timestamp", "comment")
            + " FROM oceanbase.CDB_OB_RESTORE_HISTORY WHERE tenant_id = 1";

    /**
     * Macro block counts are put in total_bytes and finish_bytes, and restore_option and
     * description are NULL, so filters on these columns match nothing before 4.0.
     */
    private static final String RESTORE_COLUMNS_V3 = "job_id, external_job_id, tenant_name AS restore_tenant_name,"
            + " tenant_id AS restore_tenant_id, backup_tenant_name, backup_tenant_id, backup_cluster_name,"
            + " backup_cluster_id, backup_dest, NULL AS restore_option, white_list, status, start_time,"
            + " completion_time, restore_finish_timestamp, NULL AS description, info AS error_msg,"
            + " macro_block_count AS total_bytes, finish_macro_block_count AS finish_bytes";

    private static final String RESTORE_TASKS_V3 = "SELECT " + RESTORE_COLUMNS_V3
            + " FROM oceanbase.CDB_OB_RESTORE_PROGRESS"
            + " UNION ALL SELECT " + RESTORE_COLUMNS_V3 + " FROM oceanbase.CDB_OB_RESTORE_HISTORY";

    /**
     * Listed once and used by both the running and the history part, so the two parts of the UNION
     * ALL line up column by column.
     */
    private static final String RECOVER_TABLE_COLUMNS = "job_id, aux_tenant_name, target_tenant_name, status,"
            + " start_timestamp, finish_timestamp, db_list, table_list, remap_db_list, remap_table_list, comment,"
            + " description";

    /**
     * tenant_id is looked up by target tenant name and is NULL when no tenant has that name; the
     * same 4.0 views are used whatever the cluster version.
     */
    private static final String RECOVER_TABLE_TASKS = "SELECT (SELECT t.tenant_id FROM oceanbase.DBA_OB_TENANTS t"
            + " WHERE t.tenant_name = j.target_tenant_name) AS tenant_id, j.*"
            + " FROM (SELECT " + RECOVER_TABLE_COLUMNS + " FROM oceanbase.CDB_OB_RECOVER_TABLE_JOBS WHERE tenant_id = 1"
            + " UNION ALL SELECT " + RECOVER_TABLE_COLUMNS
            + " FROM oceanbase.CDB_OB_RECOVER_TABLE_JOB_HISTORY WHERE tenant_id = 1) j";

    /**
     * Starts with a space and has no WHERE, so the list and count queries can append the same
     * conditions and read the same rows.
     */
    private static final String DELETE_TASKS = " FROM oceanbase.CDB_OB_BACKUP_DELETE_TASK_HISTORY";

    public MysqlPhysicalBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    @Override
    public void setBackupDestination(String destination) {
        Validate.notNull(destination, "destination must not be null");
        // The destination is a bound value, not part of the statement text.
        execute("ALTER SYSTEM SET backup_dest = ?", destination);
    }

    @Override
    public void setBackupExpireDays(Long days) {
        Validate.isTrue(days != null && days >= 0, "days must not be negative");
        // Zero is allowed; 7 days is sent as "7d".
        execute("ALTER SYSTEM SET backup_recovery_window = ?", days + "d");
    }

    @Override
    public void setAutoDeleteExpiredBackup(boolean autoDeleteExpiredBackup) {
        // Sent as the text "true" or "false".
        execute("ALTER SYSTEM SET auto_delete_expired_backup = ?", String.valueOf(autoDeleteExpiredBackup));
    }

    @Override
    public void startLogBackup() {
        execute("ALTER SYSTEM ARCHIVELOG");
    }

    @Override
    public void stopLogBackup() {
        execute("ALTER SYSTEM NOARCHIVELOG");
    }

    @Override
    public void startFullDataBackup() {
        execute("ALTER SYSTEM BACKUP DATABASE");
    }

    @Override
    public void startIncrementalDataBackup() {
        execute("ALTER SYSTEM BACKUP INCREMENTAL DATABASE");
    }

    @Override
    public void cancelDataBackup() {
        execute("ALTER SYSTEM CANCEL BACKUP");
    }

    @Override
    public void startTenantBackup(String tenantName, String destination) {
        Validate.notNull(destination, "destination must not be null");
        // The tenant name goes into the text through identifier; the destination is bound.
        execute("ALTER SYSTEM BACKUP TENANT " + identifier(tenantName) + " TO ?", destination);
    }

    @Override
    public void setObEsiProcess(Boolean enabled) {
        // Checked first because String.valueOf(null) would send the text "null".
        Validate.notNull(enabled, "enabled must not be null");
        execute("ALTER SYSTEM SET enable_ob_esi_process = ?", String.valueOf(enabled));
    }

    /**
     * Sets the number of copies of each backup, keeping the other backup destination options.
     */
    public void setBackupDestOption(ObBackupDestOption option) {
        Validate.notNull(option, "option must not be null");
        Validate.notNull(option.getBackupCopies(), "backupCopies must not be null");
        // Only the backup_copies entry is given, e.g. 2 copies as "2".
        updateOptionParameter(BACKUP_DEST_OPTION,
                Collections.singletonMap(BACKUP_COPIES, String.valueOf(option.getBackupCopies())));
    }

    @Override
    public List<ObLogBackupTask> listLatestClusterLogBackupTask(ObLogBackupTaskQueryParam param) {
        // Rows come sorted by tenant and then by round, highest first, so the row kept for each
        // tenant is its highest round.
        return latestPerTenant(queryLogBackupTasks(logConditions(param)), ObLogBackupTask::getTenantId);
    }

    @Override
    public Optional<ObLogBackupTask> getLatestTenantLogBackupTask(ObTenantLogBackupTaskQueryParam param) {
        Validate.notNull(param, "param must not be null");
        // With the order of queryLogBackupTasks, the first row is the tenant's highest round; the
        // result is empty when the tenant has no archive.
        Conditions conditions = logConditions(param).eq("t.tenant_id", param.getObTenantId());
        return queryLogBackupTasks(conditions).stream().findFirst();
    }

    @Override
    public List<ObLogBackupTask> listLongDelayLogBackupTasks(int thresholdSeconds) {
        Conditions conditions = new Conditions()
                .eq("t.status", LOG_BACKUP_DOING)
                .add("t.delay > ?", thresholdSeconds);
        return latestPerTenant(queryLogBackupTasks(conditions), ObLogBackupTask::getTenantId);
    }

    private Conditions logConditions(ObLogBackupTaskQueryParam param) {
        Conditions conditions = new Conditions();
        // A null param adds no filter; the time range on min_first_time includes both ends.
        if (param != null) {
            conditions.in("t.status", param.getStatusList())
                    .ge("t.min_first_time", param.getStartTime())
                    .le("t.min_first_time", param.getEndTime());
        }
        return conditions;
    }

    /**
     * Log archives ordered by tenant, latest round first.
     */
    private List<ObLogBackupTask> queryLogBackupTasks(Conditions conditions) {
        String source = isObVersion4() ? LOG_TASKS_V4 : LOG_TASKS_V3;
        // Filters on the outer alias use the mapped column names that both versions share, such as
        // t.status.
        String sql = "SELECT * FROM (" + source + ") t" + conditions.where()
                + " ORDER BY t.tenant_id, t.log_archive_round DESC";
        return query(sql, ObLogBackupTask.class, conditions.args());
    }

    @Override
    public List<ObDataBackupTask> listClusterDataBackupTasks(ObBackupTaskQueryParam param) {
        return queryDataBackupTasks(dataConditions(param));
    }

    @Override
    public List<ObDataBackupTask> listClusterDataBackupTasksByTenant(ObBackupTaskQueryParam param) {
        // Rows of the sys tenant are left out, so only user tenant tasks remain.
        return queryDataBackupTasks(dataConditions(param).add("t.tenant_id <> ?", SYS_TENANT_ID));
    }

    @Override
    public List<ObDataBackupTask> listClusterRunningDataBackupTasks() {
        return queryDataBackupTasks(runningConditions());
    }

    @Override
    public List<ObDataBackupTask> listClusterFailedDataBackupTasks(int thresholdDays) {
        Conditions conditions = new Conditions()
                .eq("t.status", FAILED)
                .add("t.start_time >= DATE_SUB(NOW(), INTERVAL ? DAY)", thresholdDays);
        return queryDataBackupTasks(conditions);
    }

    @Override
    public List<ObDataBackupTask> listClusterTooOldSuccessfulDataBackupTasks(int thresholdDays) {
        // Rows come latest start first, so each tenant keeps its last started completed backup.
        // With 7 days, a task is returned when its end time is more than 604,800,000 ms before its
        // check time; a task without either time is dropped.
        List<ObDataBackupTask> latest = latestPerTenant(
                queryDataBackupTasks(new Conditions().eq("t.status", COMPLETED)), ObDataBackupTask::getTenantId);
        // Compared with the cluster's clock as read with the rows, not this host's.
        long thresholdMillis = TimeUnit.DAYS.toMillis(thresholdDays);
        return latest.stream()
                .filter(task -> task.getEndTime() != null && task.getCheckTime() != null
                        && task.getEndTime().getTime() < task.getCheckTime().getTime() - thresholdMillis)
                .collect(Collectors.toList());
    }

    @Override
    public List<ObDataBackupTask> listTimeoutDataBackupTasks(int timeoutMinutes) {
        // Running tasks that started more than timeoutMinutes ago by the cluster's clock.
        Conditions conditions = runningConditions()
                .add("t.start_time < DATE_SUB(NOW(), INTERVAL ? MINUTE)", timeoutMinutes);
        return queryDataBackupTasks(conditions);
    }

    @Override
    public List<ObDataBackupTask> listLatestClusterDataBackupTasks() {
        // The last started task of each tenant, whatever its status.
        return latestPerTenant(queryDataBackupTasks(new Conditions()), ObDataBackupTask::getTenantId);
    }

    @Override
    public Optional<ObDataBackupTask> getLatestClusterFullDataBackupTask() {
        // Only rows of the sys tenant; before 4.0 FULL also covers 'D' rows through the type CASE.
        Conditions conditions = new Conditions()
                .eq("t.tenant_id", SYS_TENANT_ID)
                .eq("t.backup_type", FULL);
        return queryDataBackupTasks(conditions).stream().findFirst();
    }

    @Override
    public List<ObDataBackupTask> listLatestClusterSuccessfulFullDataBackupTasks() {
        // For each tenant, the last started completed full backup.
        Conditions conditions = new Conditions()
                .eq("t.status", COMPLETED)
                .eq("t.backup_type", FULL);
        return latestPerTenant(queryDataBackupTasks(conditions), ObDataBackupTask::getTenantId);
    }

    @Override
    public List<ObDataBackupTask> listTenantDataBackupTasks(ObTenantBackupTaskQueryParam param) {
        Validate.notNull(param, "param must not be null");
        // Same filters as dataConditions, plus the tenant id and without the description.
        Conditions conditions = new Conditions()
                .eq("t.tenant_id", param.getObTenantId())
                .eq("t.backup_set_id", param.getBackupSetId())
                .in("t.status", param.getStatusList())
                .ge("t.start_time", param.getStartTime())
                .le("t.start_time", param.getEndTime());
        return queryDataBackupTasks(conditions);
    }

    private Conditions dataConditions(ObBackupTaskQueryParam param) {
        Conditions conditions = new Conditions();
        if (param != null) {
            conditions.eq("t.backup_set_id", param.getBackupSetId())
                    .in("t.status", param.getStatusList())
                    .ge("t.start_time", param.getStartTime())
                    .le("t.start_time", param.getEndTime());
            // Clusters before 4.0 keep no description with a backup job.
            if (isObVersion4()) {
                conditions.eq("t.description", param.getDescription());
            }
        }
        return conditions;
    }

    private Conditions runningConditions() {
        // One placeholder for each finished status, three here, bound from FINISHED_STATUSES.
        return new Conditions().add("t.status NOT IN (" + placeholders(FINISHED_STATUSES.size()) + ")",
                FINISHED_STATUSES.toArray());
    }

    /**
     * Data backup tasks, latest start first.
     */
    private List<ObDataBackupTask> queryDataBackupTasks(Conditions conditions) {
        String source = isObVersion4() ? DATA_TASKS_V4 : DATA_TASKS_V3;
        // Newest start first; findFirst and latestPerTenant depend on this order.
        String sql = "SELECT * FROM (" + source + ") t" + conditions.where() + " ORDER BY t.start_time DESC";
        return query(sql, ObDataBackupTask.class, conditions.args());
    }

    /**
     * Keeps the first task of each tenant, in the order given.
     */
    private static <T> List<T> latestPerTenant(List<T> tasks, Function<T, Long> tenantId) {
        // Keeps tenants in the order they first appear; putIfAbsent keeps the first row seen, so
        // [1000 round 3, 1000 round 2, 1002 round 5] gives [1000 round 3, 1002 round 5].
        Map<Long, T> latest = new LinkedHashMap<>();
        tasks.forEach(task -> latest.putIfAbsent(tenantId.apply(task), task));
        return new ArrayList<>(latest.values());
    }

    @Override
    public void setRestoreThreadNumber(Long restoreThreadNumber) {
        // Null and zero are rejected before the value is sent.
        Validate.isTrue(restoreThreadNumber != null && restoreThreadNumber > 0,
                "restoreThreadNumber must be positive");
        execute("ALTER SYSTEM SET restore_concurrency = ?", restoreThreadNumber);
    }

    @Override
    public void restore(ObRestoreOption option) {
        Validate.notNull(option, "restoreOption must not be null");
        String destinationTenant = identifier(option.getDestinationTenantName());
        List<Object> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("ALTER SYSTEM RESTORE ").append(destinationTenant);
        // From 4.0 the backup is named by destination only, and key and description clauses may
        // follow. Before 4.0 the source tenant is named, the backup cluster goes into the options,
        // and no key or description clause is added. The args must stay in the order of the
        // placeholders: destination, time, options, then any key path, password and description.
        if (isObVersion4()) {
            sql.append(" FROM ? UNTIL TIME = ? WITH ?");
            Collections.addAll(args, option.getBackupDestination(), restoreTime(option), restoreOptions(option, false));
            appendKeyAndDescription(sql, args, option);
        } else {
            sql.append(" FROM ").append(identifier(option.getSourceTenantName())).append(" AT ? UNTIL ? WITH ?");
            Collections.addAll(args, option.getBackupDestination(), restoreTime(option), restoreOptions(option, true));
        }
        log.info("start restore, option={}", option);
        execute(sql.toString(), args.toArray());
    }

    @Override
    public void recoverTable(ObRestoreOption option) {
        Validate.notNull(option, "restoreOption must not be null");
        // The white list is used when the table list is blank; if both are blank, objectList
        // rejects the call.
        String tables = StringUtils.defaultIfBlank(option.getTableList(), option.getWhiteList());
        // Table lists are written into the text, not bound, so they pass the OBJECT_LIST check
        // first.
        StringBuilder sql = new StringBuilder("ALTER SYSTEM RECOVER TABLE ").append(objectList(tables));
        if (StringUtils.isNotBlank(option.getRemapTableNameList())) {
            sql.append(" REMAP TABLE ").append(objectList(option.getRemapTableNameList()));
        }
        sql.append(" TO TENANT ").append(identifier(option.getDestinationTenantName()))
                .append(" FROM ? UNTIL TIME = ? WITH ?");
        List<Object> args = new ArrayList<>();
        Collections.addAll(args, option.getBackupDestination(), restoreTime(option), restoreOptions(option, false));
        appendKeyAndDescription(sql, args, option);
        log.info("start recover table, option={}", option);
        execute(sql.toString(), args.toArray());
    }

    @Override
    public List<ObRestorePreviewItem> restorePreview(ObRestoreOption option) {
        Validate.notNull(option, "restoreOption must not be null");
        // Run through query because the preview returns rows; only the UNTIL syntax differs by
        // version.
        String sql = isObVersion4()
                ? "ALTER SYSTEM RESTORE PREVIEW FROM ? UNTIL TIME = ?"
                : "ALTER SYSTEM RESTORE PREVIEW FROM ? UNTIL ?";
        return query(sql, ObRestorePreviewItem.class, option.getBackupDestination(), restoreTime(option));
    }

    private static String restoreTime(ObRestoreOption option) {
        // A restore time is required by every restore, recover-table and preview statement.
        Validate.notNull(option.getRestoreOffsetDateTime(), "restore time must not be null");
        return option.getRestoreOffsetDateTime().format(RESTORE_TIME_FORMATTER);
    }

    /**
     * The WITH options of a restore: resource pools, primary zone and locality, plus the backup
     * cluster before 4.0 and the restore method when it is quick.
     */
    private static String restoreOptions(ObRestoreOption option, boolean withBackupCluster) {
        // Insertion order fixes the order of options in the text. Blank values are left out, and
        // restore_type is only added for the quick method.
        Map<String, String> options = new LinkedHashMap<>();
        if (withBackupCluster) {
            putIfNotBlank(options, "backup_cluster_name", option.getBackupClusterName());
            if (option.getBackupObClusterId() != null) {
                options.put("backup_cluster_id", String.valueOf(option.getBackupObClusterId()));
            }
        }
        putIfNotBlank(options, "pool_list", option.getResourcePoolList());
        putIfNotBlank(options, "primary_zone", option.getPrimaryZone());
        putIfNotBlank(options, "locality", option.getLocality());
        if (option.getRestoreMethod() == RestoreMethod.quick) {
            options.put("restore_type", RestoreMethod.quick.name());
        }
        return formatOptions(options);
    }

    private static void putIfNotBlank(Map<String, String> options, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            options.put(key, value);
        }
    }

    private static void appendKeyAndDescription(StringBuilder sql, List<Object> args, ObRestoreOption option) {
        // The password is bound whenever a key path is given, even if it is blank.
        if (StringUtils.isNotBlank(option.getBackupKeyPath())) {
            sql.append(" WITH KEY FROM ? ENCRYPTED BY ?");
            Collections.addAll(args, option.getBackupKeyPath(), option.getBackupPassword());
        }
        if (StringUtils.isNotBlank(option.getDescription())) {
            sql.append(" DESCRIPTION ?");
            args.add(option.getDescription());
        }
    }

    private static String objectList(String objects) {
        Validate.notBlank(objects, "table list must not be blank");
        // Only word characters, $, backticks, dots, commas, colons, stars and spaces pass; a list
        // with quotes, semicolons or parentheses throws IllegalArgumentException.
        Validate.isTrue(OBJECT_LIST.matcher(objects).matches(), "invalid table list: %s", objects);
        return objects;
    }

    @Override
    public void activateStandbyTenant(String tenantName) {
        execute("ALTER SYSTEM ACTIVATE STANDBY TENANT = " + identifier(tenantName));
    }

    @Override
    public List<ObRestoreTask> listRestoreTasks(ObRestoreTaskQueryParam param) {
        Conditions conditions = new Conditions();
        if (param != null) {
            conditions.eq("t.job_id", param.getJobId())
                    .eq("t.restore_tenant_name", param.getRestoreTenantName())
                    .ge("t.start_time", param.getStartTime());
            // Description is a NULL column before 4.0, so filtering on it there would match
            // nothing.
            if (isObVersion4()) {
                conditions.eq("t.description", param.getDescription());
            }
        }
        return queryRestoreTasks(conditions);
    }

    @Override
    public Optional<ObRestoreTask> getRestoreTaskByJobId(Long jobId) {
        Validate.notNull(jobId, "jobId must not be null");
        // Progress and history are searched together; with job_id DESC the first matching row is
        // returned.
        return queryRestoreTasks(new Conditions().eq("t.job_id", jobId)).stream().findFirst();
    }

    private List<ObRestoreTask> queryRestoreTasks(Conditions conditions) {
        String source = isObVersion4() ? RESTORE_TASKS_V4 : RESTORE_TASKS_V3;
        String sql = "SELECT * FROM (" + source + ") t" + conditions.where() + " ORDER BY t.job_id DESC";
        return query(sql, ObRestoreTask.class, conditions.args());
    }

    @Override
    public List<ObRecoverTableTask> listRecoverTableTasks(ObRecoverTableTaskQueryParam param) {
        Conditions conditions = new Conditions();
        if (param != null) {
            // A null param lists every recover-table job, newest job id first.
            conditions.eq("r.aux_tenant_name", param.getAuxTenantName())
                    .eq("r.target_tenant_name", param.getTargetTenantName())
                    .eq("r.description", param.getDescription());
        }
        String sql = "SELECT * FROM (" + RECOVER_TABLE_TASKS + ") r" + conditions.where() + " ORDER BY r.job_id DESC";
        return query(sql, ObRecoverTableTask.class, conditions.args());
    }

    /**
     * From 4.0 the log archive is always kept in pieces. Before, pieces are on when the backup
     * destination options set a piece switch interval other than 0.
     */
    @Override
    public boolean checkLogBackupPieceSwitch() {
        if (isObVersion4()) {
            return true;
        }
        // The interval is read from the backup_dest_option parameter. "1d" means pieces are on; a
        // missing value, or any value starting with 0 such as "0" or "0d", means off.
        String interval = parseOptions(getClusterParameter(BACKUP_DEST_OPTION)).get(PIECE_SWITCH_INTERVAL);
        return StringUtils.isNotBlank(interval) && !StringUtils.startsWith(interval, "0");
    }

    @Override
    public void setLogBackupPieceSwitch(long days) {
        Validate.isTrue(days > 0, "days must be positive");
        // 1 day is written as "1d" into the backup_dest_option parameter.
        updateOptionParameter(BACKUP_DEST_OPTION, Collections.singletonMap(PIECE_SWITCH_INTERVAL, days + "d"));
    }

    @Override
    public List<ObBackupPiece> listClusterFrozenBackupPieces() {
        // Ordered by tenant, then by piece id ascending.
        return queryPieces(new Conditions().eq("p.status", FROZEN), "p.tenant_id, p.backup_piece_id");
    }

    @Override
    public Optional<ObBackupPiece> getTenantMaxFrozenBackupPiece(Long obTenantId) {
        Validate.notNull(obTenantId, "obTenantId must not be null");
        Conditions conditions = new Conditions().eq("p.status", FROZEN).eq("p.tenant_id", obTenantId);
        // Piece id descending, so the first row is the tenant's largest frozen piece.
        return queryPieces(conditions, "p.backup_piece_id DESC").stream().findFirst();
    }

    @Override
    public List<ObBackupPiece> getTenantFrozenLogPieceAfterTime(Long obTenantId, Date createTime) {
        Validate.notNull(obTenantId, "obTenantId must not be null");
        Conditions conditions = new Conditions()
                .eq("p.status", FROZEN)
                .eq("p.tenant_id", obTenantId)
                .ge("p.checkpoint_ts", createTime == null ? null : new Timestamp(createTime.getTime()));
        return queryPieces(conditions, "p.backup_piece_id");
    }

    private List<ObBackupPiece> queryPieces(Conditions conditions, String orderBy) {
        String source = isObVersion4() ? PIECES_V4 : PIECES_V3;
        // orderBy is put into the text as given; callers in this class pass only fixed column
        // lists.
        String sql = "SELECT * FROM (" + source + ") p" + conditions.where() + " ORDER BY " + orderBy;
        return query(sql, ObBackupPiece.class, conditions.args());
    }

    @Override
    public List<ObBackupDeleteTask> listBackupDeleteTasks(ObBackupDeleteTaskQueryParam param) {
        Conditions conditions = deleteConditions(param);
        String sql = "SELECT tenant_id, id AS business_id, start_timestamp AS start_time,"
                + " end_timestamp AS end_time, path" + DELETE_TASKS + conditions.where()
                + " ORDER BY start_timestamp DESC";
        // Without a page request every matching row is returned.
        PageRequest page = param == null ? null : param.getPageable();
        if (page == null) {
            return query(sql, ObBackupDeleteTask.class, conditions.args());
        }
        // Page numbers start at 0: page 2 of size 20 gives LIMIT 40, 20. The cast makes the
        // product long before the multiplication, so large pages do not overflow int.
        long offset = (long) page.getPageNumber() * page.getPageSize();
        // The LIMIT placeholders come after every WHERE placeholder in the text, so offset and
        // size are passed after the filter values.
        return query(sql + " LIMIT ?, ?", ObBackupDeleteTask.class,
                conditions.args(offset, (long) page.getPageSize()));
    }

    @Override
    public long countBackupDeleteTasks(ObBackupDeleteTaskQueryParam param) {
        Conditions conditions = deleteConditions(param);
        // Uses the same conditions as listBackupDeleteTasks but ignores paging; no row gives 0.
        return queryScalar("SELECT COUNT(*)" + DELETE_TASKS + conditions.where(), Long.class, conditions.args())
                .orElse(0L);
    }

    private Conditions deleteConditions(ObBackupDeleteTaskQueryParam param) {
        Conditions conditions = new Conditions();
        if (param != null) {
            // Columns are not prefixed because DELETE_TASKS reads the view directly, with no
            // alias.
            conditions.eq("tenant_id", param.getTenantId())
                    .eq("task_type", param.getTaskType())
                    .in("status", param.getStatusList())
                    .ge("start_timestamp", param.getStartTime())
                    .le("start_timestamp", param.getEndTime());
        }
        return conditions;
    }

    @Override
    public void addRestoreSource(String source) {
        Validate.notBlank(source, "source must not be blank");
        // The source is bound, and a blank one is rejected before the statement runs.
        execute("ALTER SYSTEM ADD RESTORE SOURCE ?", source);
    }

    @Override
    public void clearRestoreSource() {
        execute("ALTER SYSTEM CLEAR RESTORE SOURCE");
    }
}
