/*
 * Releases one agent's machine from a service by wrapping the context-described agent in a
 * single-element list for releaseMachines.
 */
package com.veldevel.ocp.backup.internal.task.agent;

import com.veldevel.ocp.backup.internal.operation.model.AgentMachineInfo;
import com.veldevel.ocp.core.task.common.Context;

import java.util.ArrayList;
import java.util.List;

public class DeleteAgentTask extends AbstractOpsAgentTask {

    @Override
    public String getName() {
        return "Delete agent";
    }

    @Override
    public Context run(Context context) {
        List<AgentMachineInfo> agents = new ArrayList<>();
        agents.add(extractFromContext(context));
        // serviceId must be a numeric string in the context, since Long.valueOf throws otherwise.
        Long serviceId = Long.valueOf(context.get("serviceId"));
        backupAgentOpsService.releaseMachines(serviceId, agents);
        return context;
    }

}
