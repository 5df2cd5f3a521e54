package com.veldevel.ocp.executor.model.backup;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The agent's answer to a request for the size in bytes of a backup file or directory. The message
 * says why it failed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ComputeBackupFileSizeResult {
    private boolean successful;
    private String message;
    private Long size;
}
