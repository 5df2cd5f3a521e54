/*
 * Lists and creates database users of a tenant through a UserAccessor from ObAccessorFactory.
 * Listing finds the tenant by cluster id and name, while creation goes by tenant id.
 */
package com.veldevel.ocp.obops.database;

import com.veldevel.ocp.obops.database.model.DbUser;
import com.veldevel.ocp.obops.database.param.CreateDbUserParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.UserAccessor;
import com.veldevel.ocp.obsdk.accessor.user.model.ObUser;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The database users of a tenant, read and created over the tenant's super user connection.
 */
@Slf4j
@Service
public class DbUserService {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ObAccessorFactory obAccessorFactory;

    public List<DbUser> listUsers(Long clusterId, String tenantName) {
        // distinct keeps the first occurrence of each user name, so a name that comes back in
        // several ObUser entries is listed once, in the order it first appeared.
        return obAccessorFactory.createObAccessor(tenantDaoManager.nullSafeGetTenant(clusterId, tenantName))
                .user().listUsers().stream()
                .map(ObUser::getUserName)
                .distinct()
                .map(name -> DbUser.builder().username(name).build())
                .collect(Collectors.toList());
    }

    /**
     * Creates the user with its password and grants it the roles, if any (Oracle mode).
     */
    public DbUser createUser(Long tenantId, CreateDbUserParam param) {
        Validate.notNull(param, "param must not be null");
        // One accessor serves both the create and the grant.
        UserAccessor accessor = obAccessorFactory.createObAccessor(tenantId).user();
        accessor.createUser(param.getUsername(), param.getPassword());
        // Roles are granted only when the list is non-null and non-empty. The user is created
        // first so the grant has a target, and if the grant fails, the user stays created.
        if (CollectionUtils.isNotEmpty(param.getRoles())) {
            accessor.grantRoles(param.getUsername(), param.getRoles());
        }
        log.info("db user created, tenantId={}, user={}", tenantId, param.getUsername());
        // The returned DbUser is built from the request, not read back from the tenant.
        return DbUser.builder().username(param.getUsername()).build();
    }
}
