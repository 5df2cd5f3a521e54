/*
 * Installs one agent for a service, taking the version and install mode from the context and
 * passing the agent as a one-element list.
 */
package com.veldevel.ocp.backup.internal.task.agent;

import com.veldevel.ocp.backup.internal.enums.InstallMode;
import com.veldevel.ocp.backup.internal.operation.model.AgentMachineInfo;
import com.veldevel.ocp.core.task.common.Context;

import java.util.ArrayList;
import java.util.List;

public class InstallAgentTask extends AbstractOpsAgentTask {

    @Override
    public String getName() {
        return "Install agent";
    }

    @Override
    public Context run(Context context) {
        List<AgentMachineInfo> agents = new ArrayList<>();
        agents.add(extractFromContext(context));
        // Enum valueOf needs the exact constant name in installMode; an unknown name throws
        // IllegalArgumentException and a missing one throws NullPointerException.
        InstallMode installMode = InstallMode.valueOf(context.get("installMode"));
        Long serviceId = Long.valueOf(context.get("serviceId"));
        backupAgentOpsService.installAgent(serviceId,
                context.get("version"),
                agents, installMode);
        return context;
    }
}
