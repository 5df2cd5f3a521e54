package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.BackupTenantStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to restore a tenant, online (its cluster known to the platform) or offline (from a
 * storage).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RestoreTenantParam {

    private BackupTenantStatus backupTenantStatus;

    private RestoreOnlineTenantRequiredParam restoreOnlineTenantRequiredParam;

    private RestoreOfflineTenantRequiredParam restoreOfflineTenantRequiredParam;
}
