package com.veldevel.ocp.backup.internal.operation.model;

import com.veldevel.ocp.backup.enums.AgentType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The host an agent runs on and how to reach it: address, SSH port and the port of the agent service.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentMachineInfo {
    private Long hostId;
    private String ip;
    private String sshPort;
    private String rpcPort;
    private AgentType agentType;
}
