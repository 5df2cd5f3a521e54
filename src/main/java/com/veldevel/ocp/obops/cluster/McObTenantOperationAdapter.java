/*
 * Reads the standby tenants of a tenant through TenantDaoManager and turns each into a McObTenant
 * that carries only its log transport mode.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tenant reads in multi-cluster mode, giving tenants as multi-cluster tenants.
 */
@Component
public class McObTenantOperationAdapter {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    /**
     * The standby tenants of the tenant.
     */
    public List<McObTenant> listStandbyTenants(ObTenantEntity tenant) {
        // A null tenant fails here, before any lookup runs.
        Validate.notNull(tenant, "tenant must not be null");
        // The order follows the list from TenantDaoManager; no other standby fields are copied.
        return tenantDaoManager.listStandbyTenants(tenant.getId()).stream()
                .map(standby -> McObTenant.builder().logTransportMode(standby.getLogTransportMode()).build())
                .collect(Collectors.toList());
    }
}
