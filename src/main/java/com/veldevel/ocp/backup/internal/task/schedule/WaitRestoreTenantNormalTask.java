/*
 * Waits until the restored tenant shows up with status NORMAL in the restore cluster, as seen
 * through BackupOcpMetaDaoManager. On every pass the tenant is looked up by cluster id and by
 * tenant name from the context, and an absent tenant simply counts as not ready. Retry is given an
 * interval argument of 10 and the subtask timeout.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WaitRestoreTenantNormalTask extends AbstractBackupTask {

    @Override
    public String getName() {
        return "Wait restore tenant normal";
    }

    @Override
    public Context run(Context context) {
        // restoreClusterId must be a numeric string; Long.parseLong throws on a missing or
        // malformed value before any lookup.
        Long restoreClusterId = Long.parseLong(context.get("restoreClusterId"));
        String restoreTenantName = context.get("restoreTenantName");
        BackupOcpMetaDaoManager backupOcpMetaDaoManager = BeanUtils.getBean(BackupOcpMetaDaoManager.class);
        Retry.executeUntilWithTimeout(() -> backupOcpMetaDaoManager
                .getTenantOptionalByClusterIdAndTenantName(restoreClusterId, restoreTenantName),
                tenant -> tenant.isPresent() && tenant.get().getStatus() == TenantStatus.NORMAL,
                10, Duration.ofSeconds(getTimeout()));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {
        // do nothing
    }

}
