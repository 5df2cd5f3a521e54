/*
 * Chooses which backup operation service, logical or physical, handles a request. The cluster-id
 * and BackupNowParam overloads funnel into the ObBackupObject version. That version reads the
 * cluster's backup ability and, when the cluster supports both modes, defers to the stored
 * strategy's backup mode. The BackupMode overload picks a service directly, without consulting any
 * cluster.
 */
package com.veldevel.ocp.backup.internal.facadeimpl;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.BackupOperationService;
import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.backup.internal.facadeimpl.logical.LogicalBackupServiceImpl;
import com.veldevel.ocp.backup.internal.facadeimpl.physical.PhysicalBackupServiceImpl;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.utils.BackupAbilityUtils;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class BackupServiceImplFactory {

    private PhysicalBackupServiceImpl physicalBackupImpl;

    private LogicalBackupServiceImpl logicalBackupImpl;

    private BackupAbilityUtils backupAbilityUtils;

    private BackupStrategyServiceImpl backupStrategyService;

    /**
     * The logical implementation is injected lazily, so Spring supplies a proxy and resolves the
     * real bean on first use. This lets the factory be built even when the two beans depend on
     * each other.
     */
    @Autowired
    public BackupServiceImplFactory(PhysicalBackupServiceImpl physicalBackupImpl,
                                    @Lazy LogicalBackupServiceImpl logicalBackupImpl,
                                    BackupAbilityUtils backupAbilityUtils,
                                    BackupStrategyServiceImpl backupStrategyService) {
        this.physicalBackupImpl = physicalBackupImpl;
        this.logicalBackupImpl = logicalBackupImpl;
        this.backupAbilityUtils = backupAbilityUtils;
        this.backupStrategyService = backupStrategyService;
    }

    public BackupOperationService getBackupImpl(ObBackupObject obBackupObject) {
        BackupAbility backupAbility = backupAbilityUtils.getBackupAbility(obBackupObject.getClusterId());
        if (backupAbility == BackupAbility.LOGICAL_BACKUP) {
            return logicalBackupImpl;
        } else if (backupAbility == BackupAbility.PHYSICAL_BACKUP) {
            return physicalBackupImpl;
        } else if (backupAbility == BackupAbility.LOGICAL_AND_PHYSICAL) {
            // With both abilities available, a strategy whose mode is LOGICAL_BACKUP picks
            // logical, and any other mode picks physical.
            OcpBackupStrategy strategy = backupStrategyService.nullSafeGetStrategy(obBackupObject);
            return strategy.getBackupMode() == BackupMode.LOGICAL_BACKUP ? logicalBackupImpl : physicalBackupImpl;
        }
        // Any ability not matched above, null included, defaults to the logical service.
        return logicalBackupImpl;
    }

    public BackupOperationService getBackupImpl(Long clusterId) {
        return getBackupImpl(new ObBackupObject(clusterId));
    }

    public BackupOperationService getBackupImpl(BackupNowParam backupNowParam) {
        // If resolving from the backup object throws for any reason, such as a null object, the
        // mode given in the request decides instead.
        try {
            return getBackupImpl(backupNowParam.getObBackupObject());
        } catch (Exception e) {
            return getBackupImpl(backupNowParam.getBackupMode());
        }
    }

    public BackupOperationService getBackupImpl(BackupMode backupMode) {
        // Only LOGICAL_BACKUP selects logical; null or any other mode gives the physical service.
        if (backupMode == BackupMode.LOGICAL_BACKUP) {
            return logicalBackupImpl;
        }
        return physicalBackupImpl;
    }

}
