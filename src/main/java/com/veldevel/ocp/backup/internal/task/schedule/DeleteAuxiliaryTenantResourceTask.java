/*
 * Deletes the resource pools listed under RESOURCE_POOL_LIST_JSON, the same key the resource-pool
 * creation task fills, on the cluster named by "restoreClusterId". The key is removed after the
 * delete. When the key is absent the task does nothing, and rollback never recreates pools.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteAuxiliaryTenantResourceTask implements Subtask {

    @Override
    public String getName() {
        return "Delete auxiliary tenant resource";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context context) {
        ResourcePoolService resourcePoolService = Beans.resourcePoolService();

        // Because the key is removed after a successful delete, rerunning this task, or the
        // creation task's own rollback or retry, will not delete the same pools again.
        if (context.contains(ContextKey.RESOURCE_POOL_LIST_JSON)) {
            // A missing or non-numeric "restoreClusterId" makes parseLong throw before any pool is
            // deleted.
            Long clusterId = Long.parseLong(context.get("restoreClusterId"));
            String resourcePoolListJson = context.get(ContextKey.RESOURCE_POOL_LIST_JSON);
            List<ResourcePool> resourcePoolList = JsonUtils.fromJsonList(resourcePoolListJson, ResourcePool.class);
            log.warn("Begin to delete resource pool, resourcePoolList={}", resourcePoolList);
            resourcePoolService.deleteResourcePoolList(clusterId, resourcePoolList);
            context.remove(ContextKey.RESOURCE_POOL_LIST_JSON);
            log.info("Success to delete resource pool");
        }

        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {
        //do nothing
    }


}
