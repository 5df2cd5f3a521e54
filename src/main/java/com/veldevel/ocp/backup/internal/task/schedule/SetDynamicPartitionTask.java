package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.obsdk.enums.RestoreMethod;
import com.veldevel.ocp.backup.BackupAccessorFactory;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetDynamicPartitionTask extends AbstractBackupTask {

    @Override
    public String getName() {
        return "Set dynamic partition";
    }

    @Override
    public Context run(Context context) {
        Long restoreClusterId = Long.parseLong(context.get("restoreClusterId"));
        String restoreTenantName = context.get("restoreTenantName");
        String restoreObVersion = context.get(ContextKey.OB_VERSION);

        RestoreTenantInfo restoreTenantInfo =
                JsonUtils.fromJson(context.get("restoreTenantInfo"), RestoreTenantInfo.class);

        // All three skip checks use only context data, so a skipped run never reads metadata or
        // connects to the tenant.
        if (RestoreMethod.quick.equals(restoreTenantInfo.getRestoreMethod())) {
            log.info("restoreMethod is quick, no need to set dynamic partition.");
            return context;
        }

        // When the flag is true the schedule jobs are left as they are.
        if (restoreTenantInfo.isEnableDynamicPartition()) {
            log.info("enableDynamicPartition is true, no need to set dynamic partition.");
            return context;
        }

        if (ObSdkUtils.versionBefore(restoreObVersion, "4.3.5.2")) {
            log.info("ob version is {}, before 4.3.5.2,  no need to set restore tenant config.", restoreObVersion);
            return context;
        }

        BackupOcpMetaDaoManager backupOcpMetaDaoManager = BeanUtils.getBean(BackupOcpMetaDaoManager.class);
        ObTenantEntity restoreTenant =
                backupOcpMetaDaoManager.getTenantByClusterIdAndTenantName(restoreClusterId, restoreTenantName);

        BackupAccessorFactory backupAccessorFactory = BeanUtils.getBean(BackupAccessorFactory.class);

        // The accessor is built from the tenant's metadata id, getId, and not from its OB tenant
        // id.
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupObAccessor(restoreTenant.getId()).backup();
        // Both jobs are disabled one after the other; if the first call throws, the hourly job is
        // not touched.
        backupAccessor.disableDbmsSchedule("SCHEDULED_MANAGE_DYNAMIC_PARTITION_DAILY");
        backupAccessor.disableDbmsSchedule("SCHEDULED_MANAGE_DYNAMIC_PARTITION_HOURLY");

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
