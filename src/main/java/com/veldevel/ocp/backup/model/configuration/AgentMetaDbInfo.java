package com.veldevel.ocp.backup.model.configuration;

import lombok.Data;

/**
 * A meta database schema that backup agents of some versions keep their task records in. The
 * dynamic name is the schema's name as created on this platform's metadb, with the configured
 * prefix.
 */
@Data
public class AgentMetaDbInfo {

    private String agentMetaDbName;

    private String dynamicAgentMetaDbName;
}
