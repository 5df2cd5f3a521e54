/*
 * Starts one agent through the ops service and then records it as online in the context.
 */
package com.veldevel.ocp.backup.internal.task.agent;

import com.veldevel.ocp.backup.enums.AgentStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.internal.operation.model.AgentMachineInfo;
import com.veldevel.ocp.core.task.common.Context;

import java.util.ArrayList;
import java.util.List;

public class StartAgentTask extends AbstractOpsAgentTask {

    @Override
    public String getName() {
        return "Start agent";
    }

    @Override
    public Context run(Context context) {
        List<AgentMachineInfo> agents = new ArrayList<>();
        AgentMachineInfo agent = extractFromContext(context);
        agents.add(agent);
        backupAgentOpsService.startAgent(agents,
                AgentType.fromValue(context.get("agentType")));

        // The status is written only after startAgent returns, so a failed start leaves
        // agentStatus untouched; UpdateAgentTask reads this key to persist the status.
        context.put("agentStatus", AgentStatus.ONLINE.getValue());
        return context;
    }

}
