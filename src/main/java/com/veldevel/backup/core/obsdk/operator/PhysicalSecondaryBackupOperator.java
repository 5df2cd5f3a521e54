/*
 * Sets up and tracks the copying of a pre-4.0 cluster's backup sets and archived log to a
 * secondary destination, run from the sys tenant. The setters and start or stop commands are
 * single ALTER SYSTEM statements, and both option updates write into the one
 * backup_backup_dest_option parameter through updateOptionParameter. The task queries wrap a view
 * SELECT in a derived table t, so the filters and the ordering can use the renamed and mapped
 * columns. The log query then keeps one row per tenant in Java.
 */
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.enums.LogSecondaryBackupMode;
import com.veldevel.backup.core.obsdk.AbstractBackupOperator;
import com.veldevel.backup.core.obsdk.model.ObDataSecondaryBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogSecondaryBackupTask;
import com.veldevel.backup.core.obsdk.option.LogSecondaryBackupCheckPeriodOption;
import com.veldevel.backup.core.obsdk.option.ObBackupBackupDestOption;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.Validate;

/**
 * Secondary backup of a cluster before 4.0, run from its sys tenant: the cluster copies its backup
 * sets and archived log to the backup_backup_dest destination. Commands are ALTER SYSTEM
 * statements; queries read the backup-backupset, backup-backup archive log and piece views, with
 * copy statuses mapped onto the job statuses (DOING, COMPLETED, FAILED, CANCELED).
 */
public class PhysicalSecondaryBackupOperator extends AbstractBackupOperator {

    /**
     * One parameter holds several options; the destination option update and the checkpoint
     * interval both write into it.
     */
    private static final String BACKUP_BACKUP_DEST_OPTION = "backup_backup_dest_option";
    private static final String CHECKPOINT_INTERVAL = "log_archive_checkpoint_interval";

    private static final String DATA_TASK_COLUMNS = "job_id, tenant_id, bs_key AS backup_set_id,"
            + " CASE backup_type WHEN 'D' THEN 'FULL' WHEN 'I' THEN 'INC' ELSE backup_type END AS backup_type,"
            + " CASE status WHEN 'FINISH' THEN 'COMPLETED' WHEN 'CANCEL' THEN 'CANCELED' ELSE status END AS status,"
            + " backup_backupset_type AS type, dst_backup_dest AS backup_dest, start_time, completion_time";

    private static final String DATA_TASKS = "SELECT " + DATA_TASK_COLUMNS
            + " FROM oceanbase.CDB_OB_BACKUP_BACKUPSET_TASK";

    private static final String DATA_HISTORY_TASKS = "SELECT " + DATA_TASK_COLUMNS
            + " FROM oceanbase.CDB_OB_BACKUP_BACKUPSET_TASK_HISTORY";

    /**
     * Unlike the data columns, the log statuses are read as stored, one row per tenant and archive
     * round.
     */
    private static final String LOG_TASKS = "SELECT tenant_id, log_archive_round, status, min_first_time,"
            + " max_next_time FROM oceanbase.CDB_OB_BACKUP_BACKUP_ARCHIVELOG_SUMMARY";

    public PhysicalSecondaryBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    public void setSecondaryBackupDestination(String destination) {
        Validate.notBlank(destination, "destination must not be blank");
        execute("ALTER SYSTEM SET backup_backup_dest = ?", destination);
    }

    public void clearSecondaryBackupDestination() {
        // Clearing binds an empty string rather than a null.
        execute("ALTER SYSTEM SET backup_backup_dest = ?", "");
    }

    /**
     * Writes the recovery window and automatic deletion of the secondary destination, keeping its
     * other options.
     */
    public void updateSecondaryBackupDestOption(ObBackupBackupDestOption option) {
        Validate.notNull(option, "option must not be null");
        updateOptionParameter(BACKUP_BACKUP_DEST_OPTION, option.toOptions());
    }

    public void setLogSecondaryBackupCheckPeriod(LogSecondaryBackupCheckPeriodOption option) {
        Validate.notNull(option, "option must not be null");
        // Writes only the log_archive_checkpoint_interval key, formatted by the option.
        updateOptionParameter(BACKUP_BACKUP_DEST_OPTION, Collections.singletonMap(CHECKPOINT_INTERVAL, option.format()));
    }

    /**
     * Copies every backup set not yet copied.
     */
    public void startDataSecondaryBackup() {
        execute("ALTER SYSTEM BACKUP BACKUPSET ALL");
    }

    /**
     * Real time copies the archived log continuously; switch piece copies each frozen piece.
     */
    public void startLogSecondaryBackup(LogSecondaryBackupMode mode) {
        Validate.notNull(mode, "mode must not be null");
        // Any mode other than REAL_TIME takes the piece path.
        if (mode == LogSecondaryBackupMode.REAL_TIME) {
            execute("ALTER SYSTEM START BACKUP ARCHIVELOG");
        } else {
            execute("ALTER SYSTEM BACKUP BACKUPPIECE ALL");
        }
    }

    public void stopLogSecondaryBackup(LogSecondaryBackupMode mode) {
        Validate.notNull(mode, "mode must not be null");
        if (mode == LogSecondaryBackupMode.REAL_TIME) {
            execute("ALTER SYSTEM STOP BACKUP ARCHIVELOG");
        } else {
            execute("ALTER SYSTEM CANCEL BACKUP BACKUPPIECE");
        }
    }

    /**
     * The highest piece id of the sys tenant already copied to the secondary destination.
     */
    public Optional<Long> getMaxSecondaryBackupPieceId() {
        // copy_id > 0 keeps only copied pieces; with none copied, MAX yields NULL.
        return queryScalar("SELECT MAX(backup_piece_id) FROM oceanbase.CDB_OB_BACKUP_PIECE_FILES"
                + " WHERE tenant_id = ? AND copy_id > 0", Long.class, SYS_TENANT_ID);
    }

    /**
     * Running and finished backup set copies, latest first.
     */
    public List<ObDataSecondaryBackupTask> listClusterDataSecondaryBackupTasks(ObBackupTaskQueryParam param) {
        // Running tasks and history are read together through the shared column list.
        return queryDataTasks(DATA_TASKS + " UNION ALL " + DATA_HISTORY_TASKS, param);
    }

    /**
     * Finished backup set copies, latest first.
     */
    public List<ObDataSecondaryBackupTask> listClusterDataSecondaryBackupHistoryTasks(ObBackupTaskQueryParam param) {
        return queryDataTasks(DATA_HISTORY_TASKS, param);
    }

    private List<ObDataSecondaryBackupTask> queryDataTasks(String source, ObBackupTaskQueryParam param) {
        Conditions conditions = new Conditions();
        // A null param adds no filters and returns every task.
        if (param != null) {
            conditions.eq("t.backup_set_id", param.getBackupSetId())
                    .in("t.status", param.getStatusList())
                    .ge("t.start_time", param.getStartTime())
                    .le("t.start_time", param.getEndTime());
        }
        // The filters name the aliases of the inner SELECT, such as backup_set_id for bs_key,
        // which a WHERE clause at the same level could not see. They also match mapped values, so
        // a status filter of COMPLETED finds rows stored as FINISH.
        String sql = "SELECT * FROM (" + source + ") t" + conditions.where() + " ORDER BY t.start_time DESC";
        return query(sql, ObDataSecondaryBackupTask.class, conditions.args());
    }

    /**
     * The latest archived log copy of each tenant.
     */
    public List<ObLogSecondaryBackupTask> listClusterLogSecondaryBackupTasks(ObLogBackupTaskQueryParam param) {
        Conditions conditions = new Conditions();
        if (param != null) {
            conditions.in("t.status", param.getStatusList())
                    .ge("t.min_first_time", param.getStartTime())
                    .le("t.min_first_time", param.getEndTime());
        }
        // The filters apply before the latest round is picked, so with a status filter the result
        // is each tenant's latest round that matches it, not its latest round overall.
        String sql = "SELECT * FROM (" + LOG_TASKS + ") t" + conditions.where()
                + " ORDER BY t.tenant_id, t.log_archive_round DESC";
        Map<Long, ObLogSecondaryBackupTask> latest = new LinkedHashMap<>();
        // Rows arrive by tenant and then by round descending, so putIfAbsent keeps each tenant's
        // first, highest round: for tenant 1002 with rounds 3 and 2, round 3 is kept. The
        // LinkedHashMap keeps the tenants in id order.
        query(sql, ObLogSecondaryBackupTask.class, conditions.args())
                .forEach(task -> latest.putIfAbsent(task.getTenantId(), task));
        return new ArrayList<>(latest.values());
    }
}
