/*
 * Validates whole-tenant restores, online or offline, through a fixed sequence of inherited
 * checks. A non-null restoreTenantInfoParam is required first, then authorization, tenant absence,
 * cluster version, object storage and quick-restore version are checked in that order.
 */
package com.veldevel.ocp.backup.internal.helper;

import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantInfoParam;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;

import org.springframework.stereotype.Component;

@Component
public class TenantRestoreHelper extends RestoreHelper implements IRestoreHelper {

    public void checkParam(RestoreOnlineTenantRequiredParam param) {
        RestoreTenantInfoParam restoreTenantInfoParam = param.getRestoreTenantInfoParam();

        // A null restoreTenantInfoParam fails with the parameter-invalid error naming that field.
        ExceptionUtils.require(restoreTenantInfoParam != null, ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "restoreTenantInfoParam");
    }

    public void checkParam(RestoreOfflineTenantRequiredParam param) {
        RestoreTenantInfoParam restoreTenantInfoParam = param.getRestoreTenantInfoParam();

        ExceptionUtils.require(restoreTenantInfoParam != null, ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "restoreTenantInfoParam");
    }

    @Override
    public void check(RestoreOnlineTenantRequiredParam param) {
        // The parameter check runs first, so a missing restoreTenantInfoParam fails before any
        // authorization or cluster check.
        checkParam(param);
        super.checkAuthorization(param);
        super.checkTenantNotExists(param);
        super.checkRestoreClusterVersion(param);
        super.checkRestoreObjectStorage(param);
        super.checkRestoreQuickVersion(param);
    }

    @Override
    public void check(RestoreOnlineTenantRequiredParam param, OcpBackupStrategy backupStrategy) {
        checkParam(param);
        super.checkAuthorization(param);
        super.checkTenantNotExists(param);
        super.checkRestoreClusterVersion(param);
        // Only the object storage check differs from check(param): it is given the backup
        // strategy.
        super.checkRestoreObjectStorage(param, backupStrategy);
        super.checkRestoreQuickVersion(param);
    }

    @Override
    public void check(RestoreOfflineTenantRequiredParam param) {
        // The offline request goes through the same checks in the same order as the online one
        // without a strategy.
        checkParam(param);
        super.checkAuthorization(param);
        super.checkTenantNotExists(param);
        super.checkRestoreClusterVersion(param);
        super.checkRestoreObjectStorage(param);
        super.checkRestoreQuickVersion(param);
    }
}
