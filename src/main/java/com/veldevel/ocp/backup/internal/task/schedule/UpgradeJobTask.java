/*
 * Runs the upgrade job on a restored tenant: run reads restoreClusterId and restoreTenantName from
 * the context and passes them to the physical backup ops factory. Rollback and cancel only log a
 * message.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpgradeJobTask extends AbstractBackupTask {

    /**
     * The bean is looked up when the task object is constructed, so the bean context must already
     * be available at that point.
     */
    private final PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory =
        BeanUtils.getBean(PhysicalBackupOpsServiceFactory.class);

    @Override
    public String getName() {
        return "Run upgrade job";
    }

    @Override
    public Context run(Context c) {
        // A missing or non-numeric restoreClusterId makes Long.parseLong throw before any call is
        // made.
        Long restoreClusterId = Long.parseLong(c.get("restoreClusterId"));
        String restoreTenantName = c.get("restoreTenantName");
        physicalBackupOpsServiceFactory.upgradeJob(restoreClusterId, restoreTenantName);

        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("do nothing in rollback!");
        return c;
    }

    @Override
    public void cancel() {
        log.info("do nothing in cancel!");
    }
}
