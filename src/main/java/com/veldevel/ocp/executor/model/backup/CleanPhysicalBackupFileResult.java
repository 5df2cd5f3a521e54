package com.veldevel.ocp.executor.model.backup;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The agent's answer to a request to delete a physical backup file or directory. The message says why it failed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CleanPhysicalBackupFileResult {
    private boolean successful;
    private String message;
}
