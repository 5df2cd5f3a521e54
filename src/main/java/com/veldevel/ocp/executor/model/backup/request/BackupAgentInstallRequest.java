package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names the install directory of the backup agents on a host, for preparing or removing their directories.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupAgentInstallRequest {
    private String installPath;
}
