package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reads a logical backup file at path on the host as text.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DumpLogicalBackupFileRequest {
    private String path;
}
