/*
 * Routes each secondary backup operation for a cluster to one of two implementations of the same
 * interface, chosen on every call by the cluster's version. Each public method first finds the
 * cluster id, either passed in directly or read from the task parameter, query parameter or
 * strategy environment. It then asks getService for the delegate and forwards the call unchanged,
 * returning whatever the delegate returns. No routing state is kept between calls, so each call
 * repeats the metadata lookup, and a cluster whose version changes is routed anew on its next
 * call.
 */
package com.veldevel.ocp.backup.internal.operation.secondary;

import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.option.ObBackupBackupDestOption;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupPeriod;
import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleConfig;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.strategy.model.StrategyUpdateEnv;
import com.veldevel.ocp.backup.model.SecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.List;
import java.util.concurrent.Future;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SecondaryBackupObOpsService implements ISecondaryBackupService {

    /**
     * Source of the cluster metadata record whose version decides the routing.
     */
    @Autowired
    private BackupOcpMetaDaoManager ocpMetaDaoManager;
    @Lazy
    @Autowired
    @Qualifier("replicationSecondaryBackupService")
    private ISecondaryBackupService replicationSecondaryBackupService;
    @Lazy
    @Autowired
    @Qualifier("physicalSecondaryBackupService")
    private ISecondaryBackupService physicalSecondaryBackupService;

    /**
     * Setters are forwarded as they are, so what gets written, and where, depends entirely on the
     * chosen delegate.
     */
    @Override
    public void setBackupBackupOption(Long clusterId, ObBackupBackupDestOption option) {
        getService(clusterId).setBackupBackupOption(clusterId, option);
    }

    @Override
    public Future<BackupReplicateTask> startTenantDataSecondaryBackupTask(SecondaryBackupTaskParam taskParam,
            OcpBackupDataSetEntity backupDataSet) {
        // Data, log and backup-file tasks all take the cluster from the OCP backup object inside
        // the task parameter.
        Long clusterId = taskParam.getOcpBackupObject().getClusterId();
        return getService(clusterId).startTenantDataSecondaryBackupTask(taskParam, backupDataSet);
    }

    @Override
    public Future<BackupReplicateTask> startTenantLogSecondaryBackupTask(SecondaryBackupTaskParam taskParam,
            ObBackupPiece logPiece) {
        Long clusterId = taskParam.getOcpBackupObject().getClusterId();
        return getService(clusterId).startTenantLogSecondaryBackupTask(taskParam, logPiece);
    }

    @Override
    public Future<BackupReplicateTask> startBackupFileSecondaryBackupTask(SecondaryBackupTaskParam taskParam,
            List<String> backupFilePrefixList) {
        Long clusterId = taskParam.getOcpBackupObject().getClusterId();
        return getService(clusterId).startBackupFileSecondaryBackupTask(taskParam, backupFilePrefixList);
    }

    @Override
    public List<LogSecondaryBackupTask> listTenantLogSecondaryBackupTask(
            QueryLogSecondaryBackupTaskParam queryParam) {
        // Query variants route by the cluster of the OB backup object held in the query parameter.
        return getService(queryParam.getObBackupObject().getClusterId())
                .listTenantLogSecondaryBackupTask(queryParam);
    }

    @Override
    public Page<DataSecondaryBackupTask> listClusterDataSecondaryBackupTasks(
            QueryDataSecondaryBackupTaskParam queryParam) {
        return getService(queryParam.getObBackupObject().getClusterId())
                .listClusterDataSecondaryBackupTasks(queryParam);
    }

    @Override
    public List<LogSecondaryBackupTask> listClusterLogSecondaryBackupTasks(Long clusterId) {
        return getService(clusterId).listClusterLogSecondaryBackupTasks(clusterId);
    }

    @Override
    public List<LogSecondaryBackupTask> listClusterLogSecondaryBackupTasks(
            QueryLogSecondaryBackupTaskParam queryParam) {
        return getService(queryParam.getObBackupObject().getClusterId())
                .listClusterLogSecondaryBackupTasks(queryParam);
    }

    @Override
    public void setDestination(Long clusterId, ObBackupStorageBaseInfo storageBaseInfo) {
        getService(clusterId).setDestination(clusterId, storageBaseInfo);
    }

    @Override
    public void startClusterDataSecondaryBackupTask(Long clusterId, ObBackupStorageBaseInfo storageBaseInfo) {
        getService(clusterId).startClusterDataSecondaryBackupTask(clusterId, storageBaseInfo);
    }

    @Override
    public void startClusterLogSecondaryBackupTask(Long clusterId, ObBackupStorageBaseInfo storageBaseInfo,
            List<UnifiedBackupScheduleConfig> scheduleConfigs) {
        getService(clusterId).startClusterLogSecondaryBackupTask(clusterId, storageBaseInfo, scheduleConfigs);
    }

    @Override
    public void stopClusterLogSecondaryBackup(Long clusterId, LogSecondaryBackupPeriod period) {
        getService(clusterId).stopClusterLogSecondaryBackup(clusterId, period);
    }

    @Override
    public void clearSecondaryBackupDestination(Long clusterId) {
        getService(clusterId).clearSecondaryBackupDestination(clusterId);
    }

    /**
     * The delegate's decision is returned directly, with no check added here.
     */
    @Override
    public boolean needToStartLogSecondaryBackup(Long clusterId) {
        return getService(clusterId).needToStartLogSecondaryBackup(clusterId);
    }

    @Override
    public void stopDataSecondaryBackup(StrategyUpdateEnv env) {
        // Strategy stop calls route by the cluster of the environment's backup object.
        Long clusterId = env.getObBackupObject().getClusterId();
        getService(clusterId).stopDataSecondaryBackup(env);
    }


    @Override
    public void stopLogSecondaryBackup(StrategyUpdateEnv env) {
        Long clusterId = env.getObBackupObject().getClusterId();
        getService(clusterId).stopLogSecondaryBackup(env);
    }

    private ISecondaryBackupService getService(Long clusterId) {
        ObClusterEntity cluster = ocpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObVersion.compareShortVersion(cluster.getObVersion(), "4.0.0.0") >= 0) {
            return replicationSecondaryBackupService;
        }
        return physicalSecondaryBackupService;
    }
}
