/*
 * A cluster's backup info plus the storage volume its backups take, built from an existing cluster
 * backup info.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.model.dto.response.ObBackupCollectFile;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A cluster's backup info together with the volume its backups take.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ClusterBackupInfoDetail extends ClusterBackupInfo {

    private ObBackupCollectFile storageInfo;

    public ClusterBackupInfoDetail(ClusterBackupInfo clusterBackupInfo) {
        // Copies all cluster fields; storageInfo stays null until set.
        super(clusterBackupInfo);
    }
}
