package com.veldevel.ocp.executor.model.backup.request;

import com.veldevel.ocp.executor.model.ob.ObPath;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Dumps a physical backup file as readable text with the dump tool of the cluster installed at obPath, run as
 * runUser. storageOption carries the storage's access parameters in query form.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DumpPhysicalBackupFileRequest {
    private ObPath obPath;
    private String backupFilePath;
    private String storageOption;
    private String runUser;
}
