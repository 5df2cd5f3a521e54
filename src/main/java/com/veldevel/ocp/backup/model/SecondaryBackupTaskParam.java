package com.veldevel.ocp.backup.model;

import com.veldevel.backup.core.replication.model.CrossCloudInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a secondary backup copies: the backup object, the storage it copies from, the secondary
 * storage it copies to, and how to cross between the two clouds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecondaryBackupTaskParam {

    private OcpBackupObject ocpBackupObject;

    private ObBackupStorageBaseInfo backupStorageInfo;

    private ObBackupStorageBaseInfo secondaryBackupStorageInfo;

    private CrossCloudInfo crossCloudInfo;
}
