package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.enums.ObStorageVolumeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Backup volume of a cluster or tenant: data, log and total sizes, and what was written in the
 * last seven days.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupCollectFile {

    private Double dataBackupSize;

    private Double latestDataBackupSize;

    private Double logBackupSize;

    private Double latestLogBackupSize;

    private Double totalBackupSize;

    private ObStorageVolumeUnit obStorageVolumeUnit;
}
