/*
 * Spring component that keeps backup strategies consistent with cluster and tenant lifecycle
 * events. Cluster and tenant deletions remove the matching backup strategy through
 * BackupCommonServiceImpl, scoped by the backup dimension set on an ObBackupObject. Tenant
 * detection is handed to PhysicalBackupOpsServiceFactory, and a tenant rename is copied into the
 * stored tenant strategy only when its recorded name still matches the old name.
 */
package com.veldevel.ocp.backup.internal.listener;

import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.internal.facadeimpl.common.BackupCommonServiceImpl;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.obops.cluster.event.DeleteClusterEvent;
import com.veldevel.ocp.obops.event.TenantRenamedEvent;
import com.veldevel.ocp.obops.tenant.event.DeleteTenantEvent;
import com.veldevel.ocp.obops.tenant.event.DetectTenantEvent;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class BackupServiceListener {

    @Autowired
    private BackupCommonServiceImpl backupCommonService;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory;

    @EventListener
    public void onDeleteClusterEvent(DeleteClusterEvent event) {
        Long clusterId = event.getClusterId();
        log.info("detect cluster been deleted, begin to delete backup strategy, clusterId={}", clusterId);
        ObBackupObject backupObject = new ObBackupObject();
        // The dimension tells removeBackupStrategy to act on the cluster-level strategy; only the
        // cluster id is set on the object here.
        backupObject.setBackupDimension(BackupDimension.CLUSTER);
        backupObject.setClusterId(clusterId);
        backupCommonService.removeBackupStrategy(backupObject);
        log.info("detect backup strategy finished, clusterId={}", clusterId);
    }

    @EventListener
    public void onDetectTenantEvent(DetectTenantEvent event) {
        Long clusterId = event.getClusterId();
        Long obTenantId = event.getObTenantId();
        String tenantName = event.getTenantName();
        // Unlike the other handlers, failures here are caught and only logged, so an error in
        // post-detection does not propagate out of the listener.
        try {
            physicalBackupOpsServiceFactory.postDetectTenant(clusterId, obTenantId, tenantName);
        } catch (Exception e) {
            log.warn("post detect tenant filed caused by {}", e.getMessage(), e);
        }
    }

    @EventListener
    public void onDeleteTenantEvent(DeleteTenantEvent event) {
        // The cluster id comes from the tenant entity carried by the event, while the tenant id is
        // read from the event itself; both go into the ObBackupObject so removal is scoped to this
        // tenant under the TENANT dimension.
        Long clusterId = event.getTenantEntity().getClusterId();
        Long tenantId = event.getTenantId();

        log.info("detect tenant been deleted, begin to delete tenant backup strategy, tenantId={}", tenantId);
        ObBackupObject backupObject = new ObBackupObject(clusterId, tenantId);
        backupObject.setBackupDimension(BackupDimension.TENANT);
        backupCommonService.removeBackupStrategy(backupObject);
        log.info("delete tenant backup strategy, tenantId={}", tenantId);
    }

    @EventListener
    public void onRenameTenantEvent(TenantRenamedEvent event) {
        Long tenantId = event.getContext().getTenantId();
        String oldName = event.getContext().getOldName();
        String newName = event.getContext().getNewName();
        // When the tenant has no backup strategy the lookup returns null and the rename is
        // ignored.
        OcpBackupStrategyEntity tenantStrategy = backupStrategyService.getTenantStrategyEntityOrReturnNull(tenantId);
        if (tenantStrategy != null) {
            // The name is replaced only if the strategy still records the old name; a mismatch is
            // logged as a warning and the stored strategy is left unchanged rather than
            // overwritten.
            if (StringUtils.equals(tenantStrategy.getObTenantName(), oldName)) {
                tenantStrategy.setObTenantName(newName);
                backupStrategyService.updateByPrimaryKeySelective(tenantStrategy);
                log.info("rename tenant name in backup strategy, tenantId={}, oldName = {}, newName = {}", tenantId, oldName, newName);
            } else {
                log.warn("tenant name in backup strategy is not equal to oldName, tenantId={}, tenantName = {}, oldName={}",
                        tenantId, tenantStrategy.getObTenantName(), oldName);
            }
        }
    }

}
