/*
 * Creates the resource pools for a tenant being restored and records them so that later steps and
 * recovery paths can find them. run reads the "restoreTenantInfo" JSON from the context and builds
 * creation parameters from the tenant name and zones. It then creates the pools on the restore
 * cluster and stores the result twice: under RESOURCE_POOL_LIST_JSON, and inside the rewritten
 * restore tenant info. retry and rollback both treat RESOURCE_POOL_LIST_JSON as the record of what
 * run created and delete those pools; retry then calls run again.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateResourcePoolParam;
import com.veldevel.ocp.obops.util.TenantUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CreateResourcePoolTask implements Subtask {

    @Override
    public String getName() {
        return "Create resource pool";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context context) {
        RestoreTenantInfo restoreTenantInfo =
                JsonUtils.fromJson(context.get("restoreTenantInfo"), RestoreTenantInfo.class);

        Long clusterId = restoreTenantInfo.getRestoreClusterId();

        ResourcePoolService resourcePoolService = Beans.resourcePoolService();
        List<CreateResourcePoolParam> paramList =
                TenantUtils.buildCreateResourcePoolParam(restoreTenantInfo.getRestoreTenantName(),
                        restoreTenantInfo.getZones());
        log.info("Begin to create resource pool for cluster:{}, tenant:{}, zones:{}", clusterId,
                restoreTenantInfo.getRestoreTenantName(), restoreTenantInfo.getZones());
        // Pools are created on the cluster id taken from the restore tenant info, while retry and
        // rollback later read the separate "restoreClusterId" context key, so both values must
        // name the same cluster.
        List<ResourcePool> resourcePoolList = resourcePoolService.createResourcePoolList(clusterId, paramList);
        // The list is written to the context right after creation, before any later step of run
        // can fail, so a failed run still leaves retry and rollback enough to delete what was
        // created.
        context.put(ContextKey.RESOURCE_POOL_LIST_JSON, JsonUtils.toJsonString(resourcePoolList));
        log.info("Success to create resource pool for cluster:{}, tenant:{}, resource  pools:{}", clusterId,
                restoreTenantInfo.getRestoreTenantName(), restoreTenantInfo.getZones());

        //create resource pool successfully, then record the pools in the restore tenant info
        restoreTenantInfo.setResourcePoolList(resourcePoolList);
        // Later tasks read restoreTenantInfo from the context, so it is re-serialized with the new
        // pool list attached instead of only updating the local object.
        context.put("restoreTenantInfo", JsonUtils.unsafeToJson(restoreTenantInfo));

        // Tells the cache helper that this cluster's resources changed, after the pools have been
        // created.
        Beans.ocpCacheHelper().clusterResourceChanged(clusterId, null);

        return context;
    }

    @Override
    public Context retry(Context context) {
        ResourcePoolService resourcePoolService = Beans.resourcePoolService();

        // The key is present only if an earlier run got as far as creating pools; deleting them
        // first keeps the rerun from creating a second set next to the first.
        if (context.contains(ContextKey.RESOURCE_POOL_LIST_JSON)) {
            // Long.parseLong throws NumberFormatException if "restoreClusterId" is missing or not
            // a number, so the delete is never reached in that case.
            Long clusterId = Long.parseLong(context.get("restoreClusterId"));
            String resourcePoolListJson = context.get(ContextKey.RESOURCE_POOL_LIST_JSON);
            List<ResourcePool> resourcePoolList = JsonUtils.fromJsonList(resourcePoolListJson, ResourcePool.class);
            log.warn("Resource pool already exists, resourcePoolList={}, now remove it", resourcePoolList);
            resourcePoolService.deleteResourcePoolList(clusterId, resourcePoolList);
            // Removing the key before run writes a fresh one keeps a later rollback from acting on
            // pools already deleted here.
            context.remove(ContextKey.RESOURCE_POOL_LIST_JSON);
            log.info("Success to delete resource pool");
        }

        return run(context);
    }

    @Override
    public Context rollback(Context context) {
        ResourcePoolService resourcePoolService = Beans.resourcePoolService();

        // If run failed before recording the pools, the key is absent and rollback deletes
        // nothing.
        if (context.contains(ContextKey.RESOURCE_POOL_LIST_JSON)) {
            Long clusterId = Long.parseLong(context.get("restoreClusterId"));
            String resourcePoolListJson = context.get(ContextKey.RESOURCE_POOL_LIST_JSON);
            List<ResourcePool> resourcePoolList = JsonUtils.fromJsonList(resourcePoolListJson, ResourcePool.class);
            resourcePoolService.deleteResourcePoolList(clusterId, resourcePoolList);
            context.remove(ContextKey.RESOURCE_POOL_LIST_JSON);
            log.info("Rollback success, delete resource pool, resourcePoolList={}", resourcePoolList);
        }

        return context;
    }

    @Override
    public void cancel() {
        //do nothing
    }
}
