/*
 * Persists an agent's version and status for a service, reading both values from the context.
 */
package com.veldevel.ocp.backup.internal.task.agent;

import com.veldevel.ocp.backup.enums.AgentStatus;
import com.veldevel.ocp.backup.internal.operation.model.AgentMachineInfo;
import com.veldevel.ocp.core.task.common.Context;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateAgentTask extends AbstractOpsAgentTask {

    @Override
    public String getName() {
        return "Update agent config information";
    }

    @Override
    public Context run(Context context) {
        AgentMachineInfo agent = extractFromContext(context);
        // Expects a status value such as the one StartAgentTask or StopAgentTask stored; it is
        // converted with AgentStatus.fromValue.
        String agentStatus = context.get("agentStatus");
        Long serviceId = Long.valueOf(context.get("serviceId"));
        // Version is updated before status, so a failing status update comes after the version
        // update has already been called.
        backupAgentOpsService.updateAgentVersion(serviceId, agent, context.get("version"));
        backupAgentOpsService.updateAgentStatus(serviceId, agent, AgentStatus.fromValue(agentStatus));
        return context;
    }

}
