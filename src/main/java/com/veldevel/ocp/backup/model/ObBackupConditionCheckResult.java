package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether a cluster is ready to be backed up: if it depends on backup agents, which agent
 * services can serve it and, when none can, why not.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupConditionCheckResult {

    private boolean beReady;

    private boolean needDependentOnAgents;

    private String agentMetaDbSchema;

    /**
     * Names of the agent services that can back up the cluster.
     */
    private List<String> serviceNameList;

    /**
     * Why the cluster is not ready; null when it is.
     */
    private ErrorCodes errorCodes;

    /**
     * The reason in the caller's language.
     */
    private String hint;
}
