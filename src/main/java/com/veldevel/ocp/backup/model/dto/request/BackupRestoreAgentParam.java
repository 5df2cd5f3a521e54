package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.enums.BackupHostOpsType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An operation on the agent of one host of an agent service, such as deploy, upgrade or update of
 * its config.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupRestoreAgentParam {

    private Long serviceId;

    private Long hostId;

    private String version;

    private AgentType agentType;

    private BackupHostOpsType taskType;
}
