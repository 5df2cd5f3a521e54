package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.ocp.backup.enums.AgentType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The id of a stored agent config and the agent type it configures.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigIdAndTypeInfo {

    private Long configId;

    private AgentType agentType;
}
