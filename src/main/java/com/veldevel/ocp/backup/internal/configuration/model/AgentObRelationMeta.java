/*
 * One relation entry that pairs an agent meta database with the agent and OB version ranges it
 * covers.
 */
package com.veldevel.ocp.backup.internal.configuration.model;

import com.veldevel.ocp.backup.model.configuration.AgentMetaDbInfo;

import lombok.Data;

@Data
public class AgentObRelationMeta {
    private AgentMetaDbInfo agentMetaDbInfo;
    private VersionScope agentVersionScope;
    private VersionScope obVersionScope;
}
