package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.enums.AgentType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One agent of an old-style machine: its type and the name of the config it ran with.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentTypeAndConfigNamePair {

    private AgentType agentType;

    private String configName;
}
