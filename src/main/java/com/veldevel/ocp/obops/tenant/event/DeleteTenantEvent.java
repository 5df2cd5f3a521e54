package com.veldevel.ocp.obops.tenant.event;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import lombok.Getter;

import org.apache.commons.lang3.Validate;
import org.springframework.context.ApplicationEvent;

/**
 * Published when a tenant has been deleted; carries the tenant as it was stored.
 */
@Getter
public class DeleteTenantEvent extends ApplicationEvent {

    private final Long tenantId;
    private final ObTenantEntity tenantEntity;

    public DeleteTenantEvent(Object source, ObTenantEntity tenantEntity) {
        super(source);
        Validate.notNull(tenantEntity, "tenantEntity must not be null");
        this.tenantId = tenantEntity.getId();
        this.tenantEntity = tenantEntity;
    }
}
