package com.veldevel.ocp.executor.model.backup.request;

import com.veldevel.ocp.executor.model.backup.BackupAgentType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Starts, stops or probes one kind of backup agent process of the install below installPath.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupAgentOperationRequest {
    private String installPath;
    private BackupAgentType backupAgentType;
}
