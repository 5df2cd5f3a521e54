package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateResourcePoolParam;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObResourcePool;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates, lists and drops the resource pools of a cluster, through its sys tenant.
 */
@Slf4j
@Service
public class ResourcePoolService {

    /**
     * The tenant id of a pool that belongs to no tenant.
     */
    public static final Long INVALID_RESOURCE_POOL_TENANT_ID = -1L;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    /**
     * Creates the pools in order and returns them as the cluster reports them. When one cannot be
     * created, the ones created before it are dropped again and the error is raised.
     */
    public List<ResourcePool> createResourcePoolList(Long clusterId, List<CreateResourcePoolParam> params) {
        Validate.notNull(clusterId, "clusterId must not be null");
        Validate.notEmpty(params, "params must not be empty");
        ResourceOperator operator = userObOperatorFactory.createResourceOperator(clusterId);
        List<String> created = new ArrayList<>();
        try {
            for (CreateResourcePoolParam param : params) {
                operator.createResourcePool(param.getName(), param.getUnitSpecName(), param.getUnitCount(),
                        param.getZoneList());
                created.add(param.getName());
                log.info("resource pool created, clusterId={}, pool={}", clusterId, param.getName());
            }
        } catch (RuntimeException e) {
            log.error("create resource pools failed, clusterId={}, drop the created pools {}", clusterId, created);
            Collections.reverse(created);
            created.forEach(name -> dropQuietly(operator, clusterId, name));
            throw e;
        }
        Map<String, ObResourcePool> pools = operator.listResourcePool().stream()
                .collect(Collectors.toMap(ObResourcePool::getName, Function.identity(), (left, right) -> left));
        return params.stream()
                .map(param -> pools.get(param.getName()))
                .filter(Objects::nonNull)
                .map(ResourcePool::fromObResourcePool)
                .collect(Collectors.toList());
    }

    /**
     * Drops the pools that still exist in the cluster; pools already gone are skipped.
     */
    public void deleteResourcePoolList(Long clusterId, List<ResourcePool> resourcePools) {
        Validate.notNull(clusterId, "clusterId must not be null");
        if (CollectionUtils.isEmpty(resourcePools)) {
            return;
        }
        ResourceOperator operator = userObOperatorFactory.createResourceOperator(clusterId);
        Set<String> existing = operator.listResourcePool().stream().map(ObResourcePool::getName)
                .collect(Collectors.toSet());
        resourcePools.stream().map(ResourcePool::getName).filter(Objects::nonNull).distinct().forEach(name -> {
            if (existing.contains(name)) {
                operator.dropResourcePool(name);
                log.info("resource pool dropped, clusterId={}, pool={}", clusterId, name);
            } else {
                log.info("resource pool not found, skip, clusterId={}, pool={}", clusterId, name);
            }
        });
    }

    /**
     * The pools of the cluster that belong to the tenant of the cluster's own tenant id; with
     * {@link #INVALID_RESOURCE_POOL_TENANT_ID}, the pools that belong to no tenant.
     */
    public List<ResourcePool> listResourcePool(Long clusterId, Long obTenantId) {
        Validate.notNull(clusterId, "clusterId must not be null");
        return userObOperatorFactory.createResourceOperator(clusterId).listResourcePool().stream()
                .filter(pool -> Objects.equals(obTenantId, pool.getTenantId()))
                .map(ResourcePool::fromObResourcePool)
                .collect(Collectors.toList());
    }

    private void dropQuietly(ResourceOperator operator, Long clusterId, String name) {
        try {
            operator.dropResourcePool(name);
        } catch (RuntimeException e) {
            log.warn("drop resource pool {} of cluster {} failed: {}", name, clusterId, e.getMessage());
        }
    }
}
