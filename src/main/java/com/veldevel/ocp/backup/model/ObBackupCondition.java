package com.veldevel.ocp.backup.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether a cluster needs backup agents to back up and restore, and which agent meta database
 * schema those agents must use for the cluster's version.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupCondition {

    private Boolean needAgentToBackup;

    private Boolean needAgentToRestore;

    private String agentMetaDbSchema;
}
