package com.veldevel.ocp.backup.model.configuration;

import com.veldevel.ocp.backup.enums.AgentType;

import java.util.List;

import lombok.Data;

/**
 * The config items an agent of one type takes, with their defaults and rules, as loaded from the
 * agent config template file.
 */
@Data
public class AgentConfigTemplate {

    private AgentType agentType;

    private List<AgentConfigItem> agentConfigItems;
}
