package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to restore a tenant from backups on a storage, whose cluster the platform need not know:
 * the backup's cluster and tenant, where data and logs are and the hosts that reach them, and the
 * new tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RestoreOfflineTenantRequiredParam {

    private BackupMode backupMode;

    private String backupClusterName;

    private Long backupObClusterId;

    private String backupTenantName;

    private Long backupObTenantId;

    private Long restoreClusterId;

    private OffsetDateTime restoreEndTime;

    private RestoreTenantInfoParam restoreTenantInfoParam;

    private Long storageId;

    private ObBackupStorageBaseInfo obBackupStorageBaseInfo;

    private LogStorageMode logStorageMode;

    private ObBackupStorageBaseInfo logBackupStorageBaseInfo;

    private List<Long> hostIdList;

    private List<Long> logHostIdList;

    /**
     * Whether the backup destination is added to the restore cluster as a restore source.
     */
    private boolean addSource;
}
