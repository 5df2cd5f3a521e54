package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.event.DeleteTenantEvent;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObResourcePool;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Changes to tenants sent to their clusters.
 */
@Slf4j
@Service
public class TenantOperationService {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Drops the tenant from its cluster (if it is still there), then the resource pools it held, publishes
     * a {@link DeleteTenantEvent} (its listeners still read the tenant's row) and removes the row from
     * metadb. A pool that cannot be dropped yet is logged and left.
     */
    public void deleteTenant(Long tenantId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        Validate.isTrue(!tenant.isSys(), "the sys tenant cannot be deleted");
        ObOperator operator = userObOperatorFactory.createObOperator(tenant.getClusterId());
        List<String> poolNames = operator.resource().listResourcePool().stream()
                .filter(pool -> tenant.getObTenantId() != null && Objects.equals(tenant.getObTenantId(),
                        pool.getTenantId()))
                .map(ObResourcePool::getName)
                .collect(Collectors.toList());
        if (operator.tenant().getTenant(tenant.getName()) != null) {
            operator.tenant().dropTenant(tenant.getName());
            log.info("tenant dropped, clusterId={}, tenant={}", tenant.getClusterId(), tenant.getName());
        }
        poolNames.forEach(name -> {
            try {
                operator.resource().dropResourcePool(name);
                log.info("resource pool of deleted tenant dropped, pool={}", name);
            } catch (RuntimeException e) {
                log.warn("drop resource pool {} of deleted tenant {} failed: {}", name, tenant.getName(),
                        e.getMessage());
            }
        });
        applicationEventPublisher.publishEvent(new DeleteTenantEvent(this, tenant));
        tenantDaoManager.deleteTenant(tenantId);
    }
}
