package com.veldevel.ocp.backup.model;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.core.model.host.Host;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What measuring the size of one backup object's storage needs: the storage and how to reach it,
 * the items to measure and the hosts that can measure them.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupStorageCollectInfo {

    private OcpBackupObject ocpBackupObject;

    private BackupStorageType backupStorageType;

    /**
     * The object storage key; null for file storage.
     */
    private ObjectStorageAccessKey accessKey;

    /**
     * The object storage addressing model from the storage's advanced settings, or null.
     */
    private String addressingModel;

    private List<BackupCollectItem> collectItemList;

    private List<Host> hostList;
}
