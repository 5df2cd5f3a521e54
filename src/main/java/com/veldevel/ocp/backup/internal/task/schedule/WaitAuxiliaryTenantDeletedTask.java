/*
 * Waits until the auxiliary tenant created by a restore has been removed from the restore cluster.
 * run reads restoreTenantInfo from the context and lists the restore tasks whose description
 * matches. It takes the tenant name from the first match. It then polls the cluster until a lookup
 * of that tenant returns null, for up to getTimeout() seconds, which defaults to 3600.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.ocp.backup.internal.operation.SystemPhysicalBackupObOpsService;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.time.Duration;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class WaitAuxiliaryTenantDeletedTask implements Subtask {

    @Override
    public String getName() {
        return "Wait auxiliary tenant deleted";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context context) {
        RestoreTenantInfo restoreTenantInfo = JsonUtils.fromJson(context.get("restoreTenantInfo"),
            RestoreTenantInfo.class);

        Long clusterId = restoreTenantInfo.getRestoreClusterId();

        // The only filter is the restore description, so the description must identify this
        // restore.
        ObRestoreTaskQueryParam queryParam = ObRestoreTaskQueryParam.builder()
            .description(restoreTenantInfo.getDescription())
            .build();

        SystemPhysicalBackupObOpsService systemPhysicalBackupObOpsService =
            BeanUtils.getBean(SystemPhysicalBackupObOpsService.class);
        List<RestoreHistoryTask> restoreTasks =
            systemPhysicalBackupObOpsService.listClusterRestoreTasks(clusterId, queryParam);
        // If no restore task matches, the subtask returns at once and logs a warning instead of
        // failing.
        if (CollectionUtils.isEmpty(restoreTasks)) {
            log.warn("Can't find restore task for cluster: {}", clusterId);
            return context;
        }

        // Only the first match is used; if several tasks match, the order returned by
        // listClusterRestoreTasks decides which tenant is awaited.
        RestoreHistoryTask restoreTask = restoreTasks.get(0);
        String restoreTenantName = restoreTask.getRestoreTenantName();
        log.info("Get auxiliary tenant: {}", restoreTenantName);

        SystemObOperatorFactory systemObOperatorFactory = BeanUtils.getBean(SystemObOperatorFactory.class);
        // One operator is created and reused for every poll attempt.
        ObOperator operator = systemObOperatorFactory.createObOperator(clusterId);
        // Retry repeats the check with the argument 30 until it returns true; if the tenant still
        // exists after getTimeout() seconds, the wait ends through Retry's timeout.
        Retry.executeUntilWithTimeout(() -> {
            // A null result from getTenant is taken to mean the tenant has been deleted.
            ObTenant tenant = operator.tenant().getTenant(restoreTenantName);
            if (tenant != null) {
                log.info("Auxiliary tenant still exist: {}", restoreTenantName);
                return false;
            }
            return true;
        }, deleted -> deleted, 30, Duration.ofSeconds(getTimeout()));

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
