/*
 * Shared pre-restore validation for restoring selected databases or tables into an existing
 * tenant. Subclasses supply the object type and a schema check that returns a result, and
 * checkSchema turns a failed result into an error whose code depends on that type. The online
 * check overloads run the authorization, cluster version and object storage checks inherited from
 * RestoreHelper; subclasses then chain checkParam, checkTenant and checkSchema after them. Each
 * check signals failure by raising an error through ExceptionUtils.require, not by returning a
 * value.
 */
package com.veldevel.ocp.backup.internal.helper;

import com.veldevel.backup.core.enums.RestoreObjectType;
import com.veldevel.ocp.backup.model.TableRestoreObject;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.response.TargetSchemaCheckResult;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractTableRestoreHelper extends RestoreHelper {

    /**
     * Object type being restored; checkSchema picks the databases-exist error code for DATABASE
     * and the tables-exist code for every other value.
     */
    public abstract RestoreObjectType type();

    /**
     * Conflicts are reported as a result whose getResult is false, which checkSchema converts into
     * an error.
     */
    public abstract TargetSchemaCheckResult checkSchemaWithResult(RestoreOnlineTenantRequiredParam param);

    public void check(RestoreOnlineTenantRequiredParam param) {
        super.checkAuthorization(param);
        super.checkRestoreClusterVersion(param);
        super.checkRestoreObjectStorage(param);
    }

    public void check(RestoreOnlineTenantRequiredParam param, OcpBackupStrategy backupStrategy) {
        super.checkAuthorization(param);
        super.checkRestoreClusterVersion(param);
        super.checkRestoreObjectStorage(param, backupStrategy);
    }

    /**
     * Any call ends in NotImplementedException unless a subclass overrides this overload.
     */
    public void check(RestoreOfflineTenantRequiredParam param) {
        throw new NotImplementedException();
    }

    public void checkSchema(RestoreOnlineTenantRequiredParam param) {
        TargetSchemaCheckResult result = checkSchemaWithResult(param);
        ExceptionUtils.require(result.getResult(),
                type() == RestoreObjectType.DATABASE ? ErrorCodes.BACKUP_RESTORE_TARGET_DATABASES_EXIST :
                ErrorCodes.BACKUP_RESTORE_TARGET_TABLES_EXIST,
                new Object[] {result.targetString()});
    }

    /**
     * CollectionUtils.isNotEmpty is false for both null and empty lists, so either one is rejected
     * here.
     */
    public void checkParam(RestoreOnlineTenantRequiredParam param) {
        List<TableRestoreObject> tableRestoreObjects = param.getTableRestoreObjects();
        ExceptionUtils.require(CollectionUtils.isNotEmpty(tableRestoreObjects),
                ErrorCodes.BACKUP_RESTORE_TABLE_LIST_EMPTY);
    }

    /**
     * Rejects a missing restore tenant id, a target or source tenant absent from metadata, and a
     * pair of tenants whose modes differ, so a restore across tenant modes is refused before any
     * schema check runs.
     */
    public void checkTenant(RestoreOnlineTenantRequiredParam param) {
        Long restoreTenantId = param.getRestoreTenantInfoParam().getId();
        ExceptionUtils.require(restoreTenantId != null, ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                new Object[] {"restoreTenantId"});
        ObTenantEntity targetTenant = backupOcpMetaDaoManager.getTenantByTenantId(restoreTenantId);
        ExceptionUtils.require(targetTenant != null, ErrorCodes.OB_TENANT_ID_NOT_FOUND, new Object[] {restoreTenantId});

        ObTenantEntity sourceTenant = backupOcpMetaDaoManager.getTenantByTenantId(param.getBackupTenantId());
        ExceptionUtils.require(sourceTenant != null, ErrorCodes.OB_TENANT_ID_NOT_FOUND,
                new Object[] {param.getBackupTenantId()});
        ExceptionUtils.require(targetTenant.getMode() == sourceTenant.getMode(),
                ErrorCodes.BACKUP_RESTORE_TENANT_MODE_INVALID);

    }

}
