/*
 * Answers physical backup and restore calls with fixed results held in code, so callers see a
 * known cluster, known backup sets and known restore jobs. Query methods return canned lists,
 * empty lists, empty Optionals, null, false or zero, and command methods return without doing
 * anything. No method declared here reads the JDBC template given to the constructor, and no call
 * changes what later queries return. Several fixtures are linked by shared values, such as cluster
 * id and name, backup set ids and auxiliary tenant names.
 */
package com.veldevel.ocp.backup.internal.obsdk.mock;

import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.backup.core.enums.PhysicalRestoreTaskStatus;
import com.veldevel.backup.core.obsdk.AbstractBackupOperator;
import com.veldevel.backup.core.obsdk.model.ObBackupDeleteTask;
import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.model.ObBackupSet;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.model.ObRecoverTableTask;
import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.option.LogArchiveCheckpointIntervalOption;
import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
import com.veldevel.backup.core.obsdk.param.ObBackupDeleteTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRecoverTableTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupSetQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantLogBackupTaskQueryParam;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Holds no instance state; the only data lives in static constants and in literals built inside
 * each method, so any two instances give identical answers.
 */
public class MockPhysicalBackupOperator extends AbstractBackupOperator implements PhysicalBackupOperator {

    /**
     * Matches the backup_cluster_id entry inside RESTORE_OPTION, so restore jobs that carry only
     * the option string and the job that carries explicit cluster fields point at the same
     * cluster; change both together.
     */
    private static final long CLUSTER_ID = 10L;
    private static final String CLUSTER_NAME = "cluster10";

    /**
     * Resolved once from the enum's physical value and shared by the cluster and tenant data
     * backup lists, so every canned data task reports the same finished status.
     */
    private static final String DATA_BACKUP_STATUS_DONE = DataBackupTaskStatus.DONE.getPhysicalValue();
    /**
     * Used only by restore job 2, the one failed job in listRestoreTasks.
     */
    private static final String RESTORE_TASK_STATUS_FAIL =
        PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_FAIL.getValue();
    /**
     * Key=value pairs joined by ampersands; its cluster name and id repeat CLUSTER_NAME and
     * CLUSTER_ID, and it also names a resource pool and a single-zone FULL locality.
     */
    private static final String RESTORE_OPTION =
        "backup_cluster_name=cluster10&backup_cluster_id=10&pool_list=pool_restoretest_zone1_fve&locality=FULL@zone1";

    /**
     * Passes a null template upward; the methods declared here never touch it.
     */
    public MockPhysicalBackupOperator() {
        super(null);
    }

    /**
     * Hands the template to the superclass; the methods declared here still ignore it and return
     * the same fixtures.
     */
    public MockPhysicalBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    /**
     * Discards the value, so getBackupDestination keeps returning null after any call.
     */
    @Override
    public void setBackupDestination(String destination) {

    }

    /**
     * Returns null rather than an empty string, so callers must check for null.
     */
    public String getBackupDestination() {
        return null;
    }

    @Override
    public void setBackupExpireDays(Long days) {

    }

    @Override
    public void setAutoDeleteExpiredBackup(boolean autoDeleteExpiredBackup) {

    }

    /**
     * Starting or stopping log backup changes nothing; listLatestClusterLogBackupTask keeps
     * reporting a running task either way.
     */
    @Override
    public void startLogBackup() {

    }

    @Override
    public void stopLogBackup() {

    }

    /**
     * Starting, cancelling, suspending or resuming data backup adds no task, so
     * listClusterDataBackupTasks keeps returning the same three sets.
     */
    @Override
    public void startFullDataBackup() {

    }

    @Override
    public void startIncrementalDataBackup() {

    }

    @Override
    public void cancelDataBackup() {

    }

    public void suspendDataBackup() {

    }

    public void resumeDataBackup() {

    }

    @Override
    public void startTenantBackup(String tenantName, String destination) {

    }

    @Override
    public void setObEsiProcess(Boolean enabled) {

    }

    /**
     * Returns null, unlike most list queries here, which return an empty list.
     */
    public List<ObLogBackupTask> listTenantLogBackupTasks() {
        return null;
    }

    public Optional<ObLogBackupTask> getLatestClusterLogBackupTask(ObLogBackupTaskQueryParam obTaskQueryParam) {
        return Optional.empty();
    }

    /**
     * Ignores the parameter and returns one task: archive round 5, tenant 1, status RUNNING, with
     * maxNextTime 26 hours after minFirstTime. Both times are built from LocalDateTime, so
     * Timestamp.valueOf reads them in the JVM's default time zone.
     */
    @Override
    public List<ObLogBackupTask> listLatestClusterLogBackupTask(ObLogBackupTaskQueryParam param) {
        return Collections.singletonList(
            ObLogBackupTask.builder()
                .logArchiveRound(5L)
                .tenantId(1L)
                .status(LogBackupTaskStatus.RUNNING.getPhysicalValue())
                .minFirstTime(Timestamp.valueOf(LocalDateTime.of(2020, 12, 1, 12, 0, 0)))
                .maxNextTime(Timestamp.valueOf(LocalDateTime.of(2020, 12, 2, 14, 0, 0)))
                .build()
        );
    }

    /**
     * Empty even though the cluster-level query reports a running task, so tenant and cluster
     * views disagree.
     */
    @Override
    public Optional<ObLogBackupTask> getLatestTenantLogBackupTask(ObTenantLogBackupTaskQueryParam param) {
        return Optional.empty();
    }

    /**
     * Ignores the parameter and returns three finished backup sets, ids 3, 4 and 5, all for tenant
     * 1001. The list from Arrays.asList has a fixed size, so callers that try to add or remove
     * entries get UnsupportedOperationException.
     */
    @Override
    public List<ObDataBackupTask> listClusterDataBackupTasks(ObBackupTaskQueryParam param) {
        return Arrays.asList(
            ObDataBackupTask.builder()
                .backupSetId(3L)
                .tenantId(1001L)
                .status(DATA_BACKUP_STATUS_DONE)
                .build(),
            ObDataBackupTask.builder()
                .backupSetId(4L)
                .tenantId(1001L)
                .status(DATA_BACKUP_STATUS_DONE)
                .build(),
            ObDataBackupTask.builder()
                .backupSetId(5L)
                .tenantId(1001L)
                .status(DATA_BACKUP_STATUS_DONE)
                .build()
        );
    }

    /**
     * Delegates to the cluster query, so any tenant filter in the parameter has no effect.
     */
    @Override
    public List<ObDataBackupTask> listClusterDataBackupTasksByTenant(ObBackupTaskQueryParam param) {
        return listClusterDataBackupTasks(param);
    }

    /**
     * Empty results here mean the threshold and timeout arguments never change the outcome.
     */
    @Override
    public List<ObDataBackupTask> listClusterRunningDataBackupTasks() {
        return Collections.emptyList();
    }

    @Override
    public List<ObDataBackupTask> listClusterFailedDataBackupTasks(int thresholdDays) {
        return Collections.emptyList();
    }

    @Override
    public List<ObDataBackupTask> listClusterTooOldSuccessfulDataBackupTasks(int thresholdDays) {
        return Collections.emptyList();
    }

    @Override
    public List<ObDataBackupTask> listTimeoutDataBackupTasks(int timeoutMinutes) {
        return Collections.emptyList();
    }

    @Override
    public List<ObLogBackupTask> listLongDelayLogBackupTasks(int thresholdSeconds) {
        return Collections.emptyList();
    }

    @Override
    public List<ObDataBackupTask> listLatestClusterDataBackupTasks() {
        return Collections.emptyList();
    }

    @Override
    public Optional<ObDataBackupTask> getLatestClusterFullDataBackupTask() {
        return Optional.empty();
    }

    @Override
    public List<ObDataBackupTask> listLatestClusterSuccessfulFullDataBackupTasks() {
        return Collections.emptyList();
    }

    /**
     * Returns sets 3 and 4 at tenant level, reusing two ids from the cluster list but with no
     * tenant id set.
     */
    @Override
    public List<ObDataBackupTask> listTenantDataBackupTasks(ObTenantBackupTaskQueryParam param) {
        return Arrays.asList(
                ObDataBackupTask.builder()
                    .backupSetId(3L)
                    .backupLevel(BackupDimension.TENANT.name())
                    .status(DATA_BACKUP_STATUS_DONE)
                    .build(),
                ObDataBackupTask.builder()
                    .backupSetId(4L)
                    .backupLevel(BackupDimension.TENANT.name())
                    .status(DATA_BACKUP_STATUS_DONE)
                    .build()
        );
    }

    /**
     * Restore commands do nothing, so listRestoreTasks returns the same five jobs afterwards.
     */
    @Override
    public void setRestoreThreadNumber(Long restoreThreadNumber) {

    }

    @Override
    public void restore(ObRestoreOption restoreOption) {

    }

    @Override
    public void recoverTable(ObRestoreOption obRestoreOption) {

    }

    /**
     * Ignores the option and returns two items, one a backup set and one a backup piece.
     */
    @Override
    public List<ObRestorePreviewItem> restorePreview(ObRestoreOption obRestoreOption) {
        return Arrays.asList(
            ObRestorePreviewItem.builder()
                .backupId("test_backup_id1")
                .backupType("BACKUP_SET")
                .build(),
            ObRestorePreviewItem.builder()
                .backupId("test_backup_id2")
                .backupType("BACKUP_PIECE")
                .build()
        );
    }

    @Override
    public void activateStandbyTenant(String tenantName) {

    }

    /**
     * Five jobs with ids 1 to 5, each with an external job id one lower, starting at 0. Only job 2
     * sets cluster fields directly, a status and an error message, and it has no option string.
     * Job 3 restores three tables across two databases, and jobs 4 and 5 name the auxiliary
     * tenants that listRecoverTableTasks reports.
     */
    @Override
    public List<ObRestoreTask> listRestoreTasks(ObRestoreTaskQueryParam param) {
        return Arrays.asList(
            ObRestoreTask.builder()
                .jobId(1L)
                .externalJobId(0L)
                .restoreOption(RESTORE_OPTION)
                .build(),
            ObRestoreTask.builder()
                .jobId(2L)
                .externalJobId(1L)
                .backupClusterId(CLUSTER_ID)
                .backupClusterName(CLUSTER_NAME)
                .status(RESTORE_TASK_STATUS_FAIL)
                .errorMsg("error")
                .build(),
            ObRestoreTask.builder()
                .jobId(3L)
                .externalJobId(2L)
                .restoreOption(RESTORE_OPTION)
                .whiteList("`test1`.`sbtest201`,`test1`.`sbtest206`,`test2`.`sbtest205`")
                .build(),
            ObRestoreTask.builder()
                .jobId(4L)
                .externalJobId(3L)
                .restoreOption(RESTORE_OPTION)
                .restoreTenantName("AUX_RECOVER$1")
                .build(),
            ObRestoreTask.builder()
                .jobId(5L)
                .externalJobId(4L)
                .restoreOption(RESTORE_OPTION)
                .restoreTenantName("AUX_RECOVER$2")
                .build()
        );
    }

    /**
     * Two tasks keyed by the auxiliary tenant names of restore jobs 4 and 5: the first, still
     * recovering, covers two databases, and the second, completed, covers two tables.
     */
    @Override
    public List<ObRecoverTableTask> listRecoverTableTasks(ObRecoverTableTaskQueryParam obRecoverTableTaskQueryParam) {
        return Arrays.asList(
            ObRecoverTableTask.builder()
                .auxTenantName("AUX_RECOVER$1")
                .dbList("`d1`,`d2`")
                .status("RECOVERING")
                .build(),
            ObRecoverTableTask.builder()
                .auxTenantName("AUX_RECOVER$2")
                .tableList("`d1`.`t1`,`d2`.`t2`")
                .status("COMPLETED")
                .build()
        );
    }

    /**
     * Reports the piece switch as off, and setLogBackupPieceSwitch does not change that.
     */
    @Override
    public boolean checkLogBackupPieceSwitch() {
        return false;
    }

    public boolean checkAutoDeleteExpiredBackup() {
        return false;
    }

    public String getBackupRecoveryWindow() {
        return null;
    }

    /**
     * Empty even for job ids 1 to 5 from listRestoreTasks, so lookup by id and the list disagree.
     */
    @Override
    public Optional<ObRestoreTask> getRestoreTaskByJobId(Long jobId) {
        return Optional.empty();
    }

    @Override
    public void setLogBackupPieceSwitch(long days) {

    }

    public List<ObBackupSet> listClusterBackupSets() {
        return Collections.emptyList();
    }

    /**
     * Empty, and countClusterBackupSets returns 0 to match.
     */
    public List<ObBackupSet> listClusterBackupSets(ObTenantBackupSetQueryParam obTenantBackupSetQueryParam) {
        return List.of();
    }

    /**
     * Zero agrees with the empty list from listClusterBackupSets.
     */
    public long countClusterBackupSets(ObTenantBackupSetQueryParam obTenantBackupSetQueryParam) {
        return 0;
    }

    /**
     * No frozen pieces at any level, so the piece lookups below give empty results as well.
     */
    @Override
    public List<ObBackupPiece> listClusterFrozenBackupPieces() {
        return Collections.emptyList();
    }

    public List<ObBackupPiece> listClusterMaxFrozenBackupPieces() {
        return Collections.emptyList();
    }

    @Override
    public Optional<ObBackupPiece> getTenantMaxFrozenBackupPiece(Long obTenantId) {
        return Optional.empty();
    }

    public Optional<ObBackupPiece> getBackupPiece(Long obTenantId, Long pieceId) {
        return Optional.empty();
    }

    /**
     * Empty, so no backup set resolves to a log piece it depends on.
     */
    public Optional<Long> getBackupPieceIdOfBackupSetDependOn(Long obTenantId, Long backupSetId) {
        return Optional.empty();
    }

    @Override
    public List<ObBackupPiece> getTenantFrozenLogPieceAfterTime(Long obTenantId, Date createTime) {
        return Collections.emptyList();
    }

    /**
     * Returns null, and setLogBackupPeriod stores nothing that could change it.
     */
    public LogArchiveCheckpointIntervalOption getLogBackupPeriod(String name) {
        return null;
    }

    public void setLogBackupPeriod(String name, LogArchiveCheckpointIntervalOption logArchiveCheckpointIntervalOption) {

    }

    /**
     * Empty, consistent with countBackupDeleteTasks returning 0.
     */
    @Override
    public List<ObBackupDeleteTask> listBackupDeleteTasks(ObBackupDeleteTaskQueryParam obBackupDeleteTaskQueryParam) {
        return List.of();
    }

    @Override
    public long countBackupDeleteTasks(ObBackupDeleteTaskQueryParam obBackupDeleteTaskQueryParam) {
        return 0;
    }

    /**
     * Restore sources are neither stored nor cleared; both calls do nothing.
     */
    @Override
    public void addRestoreSource(String source) {
    }

    @Override
    public void clearRestoreSource() {
    }
}
