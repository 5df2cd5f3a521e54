package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetRestoreTenantConfigTask extends AbstractBackupTask {

    @Override
    public String getName() {
        return "Set restore tenant config";
    }

    @Override
    public Context run(Context context) {
        // parseLong throws if "restoreClusterId" is missing or not a number, so even the version
        // check is not reached in that case.
        Long restoreClusterId = Long.parseLong(context.get("restoreClusterId"));
        String restoreTenantName = context.get("restoreTenantName");
        String restoreObVersion = context.get(ContextKey.OB_VERSION);

        if (ObSdkUtils.versionBefore(restoreObVersion, "4.0.0.0")) {
            log.info("no need to set restore tenant config.");
            return context;
        }

        BackupOcpMetaDaoManager backupOcpMetaDaoManager = BeanUtils.getBean(BackupOcpMetaDaoManager.class);
        PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory = BeanUtils
                .getBean(PhysicalBackupOpsServiceFactory.class);

        ObTenantEntity restoreTenant =
                backupOcpMetaDaoManager.getTenantByClusterIdAndTenantName(restoreClusterId, restoreTenantName);
        // This call passes getObTenantId, the OB-side tenant id, whereas the dynamic-partition
        // task builds its accessor from the metadata id returned by getId.
        physicalBackupOpsServiceFactory.postDetectTenant(restoreClusterId, restoreTenant.getObTenantId(),
                restoreTenantName);

        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("do nothing in rollback!");
        return context;
    }

    @Override
    public void cancel() {

    }

}
