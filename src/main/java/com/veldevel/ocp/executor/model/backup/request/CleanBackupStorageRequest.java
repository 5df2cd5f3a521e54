package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Deletes a file or directory of file (NFS) storage, given by its path on the host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CleanBackupStorageRequest {
    private String backupFilePath;
}
