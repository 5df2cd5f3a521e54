/*
 * Validation contract for restore helpers: one check for online restore, one for online restore
 * with a backup strategy, and one for offline restore.
 */
package com.veldevel.ocp.backup.internal.helper;

import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;

public interface IRestoreHelper {

    void check(RestoreOnlineTenantRequiredParam param);

    void check(RestoreOnlineTenantRequiredParam param, OcpBackupStrategy backupStrategy);

    void check(RestoreOfflineTenantRequiredParam param);

}
