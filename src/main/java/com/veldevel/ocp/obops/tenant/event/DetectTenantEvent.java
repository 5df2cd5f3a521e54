package com.veldevel.ocp.obops.tenant.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a new tenant has been found in a cluster.
 */
@Getter
public class DetectTenantEvent extends ApplicationEvent {

    private final Long clusterId;
    private final Long obTenantId;
    private final String tenantName;

    public DetectTenantEvent(Object source, Long clusterId, Long obTenantId, String tenantName) {
        super(source);
        this.clusterId = clusterId;
        this.obTenantId = obTenantId;
        this.tenantName = tenantName;
    }
}
