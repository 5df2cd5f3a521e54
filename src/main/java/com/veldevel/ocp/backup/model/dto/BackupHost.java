package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.backup.enums.AgentStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.core.model.host.Host;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A host that runs (or may run) a backup agent: its address, the agent type it hosts and the
 * agent's status on it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupHost {

    private Long hostId;

    private String ip;

    private String sshPort;

    private String rpcPort;

    /**
     * The value of the agent type whose host service the host carries, or null when none.
     */
    private String type;

    private AgentStatus agentStatus;

    /**
     * The backup view of a host; the agent status and rpc port are left unset.
     */
    public static BackupHost transferFromHost(Host host) {
        return BackupHost.builder()
            .hostId(host.getId())
            .ip(host.getInnerIpAddress())
            .sshPort(host.getSshPort() == null ? null : String.valueOf(host.getSshPort()))
            .type(agentTypeOf(host))
            .build();
    }

    /**
     * Whether the agent's liveness should be probed: only settled agents (online or offline) are,
     * not ones being deployed, upgraded or reconfigured.
     */
    @JsonIgnore
    public boolean needToDetectStatus() {
        return agentStatus == AgentStatus.ONLINE || agentStatus == AgentStatus.OFFLINE;
    }

    private static String agentTypeOf(Host host) {
        if (host.getServices() == null) {
            return null;
        }
        for (AgentType agentType : AgentType.values()) {
            boolean hosted = host.getServices().stream()
                .anyMatch(service -> service.getType() == agentType.transferToHostServiceType());
            if (hosted) {
                return agentType.getValue();
            }
        }
        return null;
    }
}
