package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the scheduled clean of secondary backups needs: the object, the primary and secondary
 * storages and the retention days.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecondaryBackupCleanScheduleParam {

    private OcpBackupObject ocpBackupObject;

    private ObBackupStorageBaseInfo storageBaseInfo;

    private ObBackupStorageBaseInfo secondaryStorageBaseInfo;

    private Long backupDataRetentionDays;
}
