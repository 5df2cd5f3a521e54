/*
 * Stops one agent through the ops service and records it as offline in the context, mirroring
 * StartAgentTask.
 */
package com.veldevel.ocp.backup.internal.task.agent;

import com.veldevel.ocp.backup.enums.AgentStatus;
import com.veldevel.ocp.backup.internal.operation.model.AgentMachineInfo;
import com.veldevel.ocp.core.task.common.Context;

import java.util.ArrayList;
import java.util.List;

public class StopAgentTask extends AbstractOpsAgentTask {
    @Override
    public String getName() {
        return "Stop agent";
    }

    @Override
    public Context run(Context context) {
        List<AgentMachineInfo> agents = new ArrayList<>();
        AgentMachineInfo agent = extractFromContext(context);
        agents.add(agent);
        // The type comes from the built agent, which extractFromContext parsed from the same
        // agentType key.
        backupAgentOpsService.stopAgent(agents, agent.getAgentType());

        // Set only after stopAgent returns without throwing.
        context.put("agentStatus", AgentStatus.OFFLINE.getValue());
        return context;
    }

}
