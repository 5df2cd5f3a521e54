/*
 * Activates the restored standby tenant on the restore cluster named in the context, unless the
 * restore used the quick method.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.obsdk.enums.RestoreMethod;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupObOpsService;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ActivateStandbyTenantTask extends AbstractBackupTask {
    @Override
    public String getName() {
        return "Activate standby tenant";
    }

    @Override
    public Context run(Context context) {
        RestoreTenantInfo restoreTenantInfo = JsonUtils
                .fromJson(context.get("restoreTenantInfo"), RestoreTenantInfo.class);
        // Quick restores skip activation and return the context unchanged.
        if (RestoreMethod.quick.equals(restoreTenantInfo.getRestoreMethod())) {
            log.info("Skip activate standby tenant, restore method is quick");
            return context;
        }
        // restoreClusterId must be numeric, since Long.parseLong throws NumberFormatException
        // otherwise.
        Long restoreClusterId = Long.parseLong(context.get("restoreClusterId"));
        String restoreTenantName = context.get("restoreTenantName");
        // Fetched from the bean container on each run rather than held as a field.
        PhysicalBackupObOpsService physicalBackupObOpsService = BeanUtils.getBean(PhysicalBackupObOpsService.class);
        physicalBackupObOpsService.activateStandbyTenant(restoreClusterId, restoreTenantName);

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
