/*
 * Declares the operations for a cluster's secondary backup, which copies backups to a second
 * destination. They cover setting and clearing that destination and its options, starting and
 * stopping data and log replication, starting tenant- or file-scoped replication that hands back a
 * Future of a BackupReplicateTask, and listing replication tasks. Data tasks come back as a Spring
 * Data page and log tasks as plain lists. The two methods taking a StrategyUpdateEnv stop
 * replication from the context of a backup strategy update.
 */
package com.veldevel.ocp.backup.internal.operation.secondary;

import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.option.ObBackupBackupDestOption;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupPeriod;
import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleConfig;
import com.veldevel.ocp.backup.internal.strategy.model.StrategyUpdateEnv;
import com.veldevel.ocp.backup.model.SecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;

import java.util.List;
import java.util.concurrent.Future;

import org.springframework.data.domain.Page;

public interface ISecondaryBackupService {

    void setBackupBackupOption(Long clusterId, ObBackupBackupDestOption backupBackupDestOption);

    Future<BackupReplicateTask> startTenantDataSecondaryBackupTask(
            SecondaryBackupTaskParam secondaryBackupTaskParam, OcpBackupDataSetEntity ocpBackupDataSetEntity);

    Future<BackupReplicateTask> startTenantLogSecondaryBackupTask(
            SecondaryBackupTaskParam secondaryBackupTaskParam, ObBackupPiece obBackupPiece);

    Future<BackupReplicateTask> startBackupFileSecondaryBackupTask(
            SecondaryBackupTaskParam secondaryBackupTaskParam, List<String> backupFileList);

    Page<DataSecondaryBackupTask> listClusterDataSecondaryBackupTasks(
            QueryDataSecondaryBackupTaskParam queryParam);

    /**
     * Lists log replication tasks knowing only the cluster id; the overload below accepts a full
     * query object.
     */
    List<LogSecondaryBackupTask> listClusterLogSecondaryBackupTasks(Long clusterId);

    List<LogSecondaryBackupTask> listClusterLogSecondaryBackupTasks(QueryLogSecondaryBackupTaskParam queryParam);

    List<LogSecondaryBackupTask> listTenantLogSecondaryBackupTask(QueryLogSecondaryBackupTaskParam queryParam);

    void setDestination(Long clusterId, ObBackupStorageBaseInfo backupDestInfo);

    void startClusterDataSecondaryBackupTask(Long clusterId, ObBackupStorageBaseInfo backupDestInfo);

    void startClusterLogSecondaryBackupTask(
            Long clusterId, ObBackupStorageBaseInfo backupDestInfo,
            List<UnifiedBackupScheduleConfig> configs);

    /**
     * The period is passed so the implementation can choose which log replication mode to stop.
     */
    void stopClusterLogSecondaryBackup(Long clusterId, LogSecondaryBackupPeriod logSecondaryBackupPeriod);

    void clearSecondaryBackupDestination(Long clusterId);

    /**
     * Tells callers whether log replication has pieces left to copy; the physical implementation
     * compares frozen piece ids with replicated ones.
     */
    boolean needToStartLogSecondaryBackup(Long clusterId);

    void stopDataSecondaryBackup(StrategyUpdateEnv strategyUpdateEnv);

    void stopLogSecondaryBackup(StrategyUpdateEnv strategyUpdateEnv);
}
