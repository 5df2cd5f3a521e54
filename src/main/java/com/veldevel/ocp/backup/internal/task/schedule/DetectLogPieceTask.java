/*
 * Scans every online physical backup strategy and processes the frozen log backup pieces of each
 * strategy's cluster. For each strategy it builds a physical backup operator for that cluster.
 * Clusters whose log backup piece switch is off are skipped. Otherwise it lists frozen pieces and
 * hands them to the piece helper along one of two paths chosen by the cluster's version. The
 * context is returned unchanged.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.helper.BackupPieceHelper;
import com.veldevel.ocp.backup.internal.obsdk.factory.SystemBackupObOperatorFactory;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DetectLogPieceTask implements Subtask {

    @Override
    public String getName() {
        return "Detect log piece";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context context) {
        log.info("start detect log piece task.");

        BackupStrategyServiceImpl backupStrategyService = BeanUtils.getBean(BackupStrategyServiceImpl.class);
        // An empty list ends the run at once without touching any cluster.
        List<OcpBackupStrategy> backupStrategyList = backupStrategyService.listAllOnlinePhysicalStrategies();

        for (OcpBackupStrategy backupStrategy : backupStrategyList) {

            SystemBackupObOperatorFactory systemBackupObOperatorFactory =
                    BeanUtils.getBean(SystemBackupObOperatorFactory.class);
            PhysicalBackupOperator physicalBackupOperator =
                    systemBackupObOperatorFactory.createPhysicalBackupOperator(backupStrategy.getClusterId());

            // The switch is read through the cluster's own operator, before any metadata lookup or
            // piece listing for that cluster.
            boolean pieceSwitch = physicalBackupOperator.checkLogBackupPieceSwitch();
            if (!pieceSwitch) {
                log.info("cluster piece switch is closed, clusterName: {}", backupStrategy.getClusterName());
                // There is no exception handling in the loop, so an error on one cluster stops the
                // run and the remaining strategies are not processed.
                continue;
            }

            Long clusterId = backupStrategy.getClusterId();
            Long obClusterId = backupStrategy.getObClusterId();

            BackupOcpMetaDaoManager backupOcpMetaDaoManager = BeanUtils.getBean(BackupOcpMetaDaoManager.class);

            BackupPieceHelper backupPieceHelper = BeanUtils.getBean(BackupPieceHelper.class);

            // The cluster record is loaded only to read its version for the branch below.
            ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(backupStrategy.getClusterId());
            List<ObBackupPiece> backupPieceList = physicalBackupOperator.listClusterFrozenBackupPieces();

            if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
                backupPieceHelper.processBackupPieceAfterV4(clusterId, obClusterId, backupPieceList);
            } else {
                backupPieceHelper.processBackupPieceBeforeV4(clusterId, obClusterId, backupPieceList);
            }
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {

    }
}
