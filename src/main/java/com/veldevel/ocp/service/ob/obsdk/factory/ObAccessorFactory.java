/*
 * Connects to a tenant itself rather than to sys. The tenant entity, loaded by id or given
 * directly, goes to ConnectPropertiesBuilder with the mode's super user and a null password, so
 * the stored password is used. A recent recorded failure fails fast, and a failed connect is
 * recorded and rethrown.
 */
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.ObSdkContext;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds accessors on a tenant as the tenant's super user (root, or SYS in Oracle mode). Properties
 * whose connection failed lately fail fast without a new attempt.
 */
@Slf4j
@Component
public class ObAccessorFactory {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ConnectPropertiesBuilder connectPropertiesBuilder;

    public ObAccessor createObAccessor(Long tenantId) {
        // Loads the tenant from metadb and delegates to the overload below.
        return createObAccessor(tenantDaoManager.nullSafeGetTenant(tenantId));
    }

    /**
     * @throws UnexpectedException when the tenant cannot be connected
     */
    public ObAccessor createObAccessor(ObTenantEntity tenantEntity) {
        Validate.notNull(tenantEntity, "tenantEntity must not be null");
        // A tenant without a mode is treated as MySQL, so it connects as the MySQL super user.
        TenantMode mode = tenantEntity.getMode() == null ? TenantMode.MYSQL : tenantEntity.getMode();
        ConnectProperties connectProperties = connectPropertiesBuilder.buildConnectProperties(tenantEntity,
                mode.getSuperUser(), null);
        // The error here carries only the tenant name.
        if (ObSdkContext.connectFailed(connectProperties)) {
            log.info("connection failed lately, fail fast, connectProperties={}", connectProperties);
            throw new UnexpectedException(ErrorCodes.OB_TENANT_CONNECT_FAILED, connectProperties.getTenantName());
        }
        try {
            // Each call opens a new accessor and connect template.
            return new ObAccessor(new ObConnectTemplate(connectProperties));
        } catch (ConnectorInitFailedException e) {
            // Marks these properties as failed so that the next call fails fast at the check
            // above.
            ObSdkContext.setConnectState(connectProperties, false);
            log.error("create accessor failed, connectProperties={}, error={}", connectProperties, e.getMessage());
            throw new UnexpectedException(e, ErrorCodes.OB_TENANT_CONNECT_FAILED, connectProperties.getTenantName());
        }
    }
}
