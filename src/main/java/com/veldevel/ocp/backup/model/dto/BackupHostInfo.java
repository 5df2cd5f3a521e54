package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.ocp.backup.enums.AgentStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A host of an agent service and its agent status, as kept in the service row's host array.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupHostInfo {

    private Long hostId;

    private AgentStatus agentStatus;
}
