/*
 * Chooses which backup task service, logical or physical, handles a cluster and tenant. It reads
 * the stored backup strategy and the ability the cluster reports, and returns the service for the
 * strategy's mode when the ability supports it. An unsupported logical mode falls back to the
 * physical service with a warning. Any other unsupported mode throws, citing the cluster's OB
 * version.
 */
package com.veldevel.ocp.backup.internal.operation;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.facadeimpl.proxy.ProxyBackupServiceImpl;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.model.ObBackupAbility;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BackupTaskServiceFactory {
    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;
    @Autowired
    private ProxyBackupServiceImpl proxyBackupImpl;
    @Autowired
    private LogicalBackupTaskService logicalBackupTaskService;
    @Autowired
    private PhysicalBackupTaskService physicalBackupTaskService;
    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    /**
     * Builds the strategy and ability lookup key from the cluster and tenant ids only.
     */
    public IBackupTaskService getBackupTaskService(OcpBackupObject ocpBackupObject) {
        log.debug("getBackupTaskService, ocpBackupObject = {}", ocpBackupObject);
        ObBackupObject obBackupObject = new ObBackupObject(
            ocpBackupObject.getClusterId(), ocpBackupObject.getTenantId());
        OcpBackupStrategy strategy = backupStrategyService.nullSafeGetStrategy(obBackupObject);
        ObBackupAbility obBackupAbility = proxyBackupImpl.getObBackupAbility(obBackupObject);
        // The strategy's mode is used only when the reported ability supports it; otherwise one of
        // the fallback paths below applies.
        if (obBackupAbility.getBackupAbility().support(strategy.getBackupMode())) {
            return getBackupTaskService(strategy.getBackupMode());
        } else {
            log.warn("backupMode={}, ability={} is not match!", strategy.getBackupMode(), obBackupAbility.getBackupAbility());
            if (strategy.getBackupMode() == BackupMode.LOGICAL_BACKUP) {
                // 策略是逻辑备份但不被支持，退回物理备份，需要用户修改备份策略
                log.warn("auto choose physical backup, the task may fail! please change back mode in backup strategy of this cluster!");
                return physicalBackupTaskService;
            }
        }
        // Reached only when a non-logical mode is unsupported; the cluster is looked up only to
        // put its OB version into the error.
        throw new UnexpectedException(ErrorCodes.BACKUP_OB_VERSION_NOT_SUPPORT_THIS_TYPE_BACKUP,
                backupOcpMetaDaoManager.getClusterByClusterId(ocpBackupObject.getClusterId()).getObVersion(), strategy.getBackupMode());
    }

    /**
     * Only PHYSICAL_BACKUP maps to the physical service; every other value, null included, gets
     * the logical service.
     */
    public IBackupTaskService getBackupTaskService(BackupMode backupMode) {
        log.debug("getBackupTaskService, backupMode = {}", backupMode);
        if(backupMode == BackupMode.PHYSICAL_BACKUP) {
            return physicalBackupTaskService;
        }
        return logicalBackupTaskService;
    }
    /**
     * Direct access that skips the strategy and ability checks.
     */
    public IBackupTaskService getLogicalBackupTaskService() {
        return logicalBackupTaskService;
    }
    public IBackupTaskService getPhysicalBackupTaskService() {
        return physicalBackupTaskService;
    }
}
