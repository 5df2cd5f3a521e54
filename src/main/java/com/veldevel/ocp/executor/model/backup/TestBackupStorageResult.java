package com.veldevel.ocp.executor.model.backup;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The agent's answer to a reachability and access test of a backup storage. The message says why it failed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TestBackupStorageResult {
    private boolean successful;
    private String message;
}
