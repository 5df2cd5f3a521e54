/*
 * Lists and creates databases in a tenant through an accessor from ObAccessorFactory. Listing
 * resolves the tenant by cluster id and name through TenantDaoManager, while creation goes by
 * tenant id directly.
 */
package com.veldevel.ocp.obops.database;

import com.veldevel.ocp.obops.database.model.Database;
import com.veldevel.ocp.obops.database.param.CreateDatabaseParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The databases of a MySQL-mode tenant, read and created over the tenant's super user connection.
 */
@Slf4j
@Service
public class DatabaseService {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ObAccessorFactory obAccessorFactory;

    public List<Database> listDatabases(Long clusterId, String tenantName) {
        // nullSafeGetTenant throws when no tenant matches, and each returned name becomes a
        // Database carrying only dbName.
        return obAccessorFactory.createObAccessor(tenantDaoManager.nullSafeGetTenant(clusterId, tenantName))
                .database().listDatabases().stream()
                .map(name -> Database.builder().dbName(name).build())
                .collect(Collectors.toList());
    }

    public Database createDatabase(Long tenantId, CreateDatabaseParam param) {
        // Both checks run before any connection is opened.
        Validate.notNull(param, "param must not be null");
        Validate.notBlank(param.getDbName(), "dbName must not be blank");
        // A null readonly flag counts as false.
        obAccessorFactory.createObAccessor(tenantId).database()
                .createDatabase(param.getDbName(), Boolean.TRUE.equals(param.getReadonly()));
        log.info("database created, tenantId={}, database={}", tenantId, param.getDbName());
        // The returned Database is built from the request, not read back from the tenant.
        return Database.builder().dbName(param.getDbName()).build();
    }
}
