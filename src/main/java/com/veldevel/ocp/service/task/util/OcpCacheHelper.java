package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.core.cache.event.CacheEventPublisher;
import com.veldevel.ocp.core.cache.model.CacheKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Drops cached views that a task step has made stale.
 */
@Component
public class OcpCacheHelper {

    private static final String CLUSTER_RESOURCE = "cluster.resource";
    private static final String TENANT_RESOURCE = "tenant.resource";

    @Autowired
    private CacheEventPublisher cacheEventPublisher;

    /**
     * Drops the cached resource view of the cluster and, when a tenant id is given, of that tenant.
     */
    public void clusterResourceChanged(Long clusterId, Long tenantId) {
        cacheEventPublisher.cleanCache(CacheKey.of(CLUSTER_RESOURCE, clusterId));
        if (tenantId != null) {
            cacheEventPublisher.cleanCache(CacheKey.of(TENANT_RESOURCE, tenantId));
        }
    }
}
