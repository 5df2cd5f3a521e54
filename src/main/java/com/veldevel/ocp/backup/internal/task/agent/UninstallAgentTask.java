/*
 * Uninstalls one agent from a service and then calls deleteDir for it, both through the ops
 * service.
 */
package com.veldevel.ocp.backup.internal.task.agent;

import com.veldevel.ocp.backup.internal.operation.model.AgentMachineInfo;
import com.veldevel.ocp.core.task.common.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UninstallAgentTask extends AbstractOpsAgentTask {

    @Override
    public String getName() {
        return "Uninstall agent";
    }

    @Override
    public Context run(Context context) {
        List<AgentMachineInfo> agents = new ArrayList<>();
        AgentMachineInfo agent = extractFromContext(context);
        agents.add(agent);
        Long serviceId = Long.valueOf(context.get("serviceId"));
        // Uninstall runs before the directory removal; if uninstallAgent throws, deleteDir is
        // never reached.
        backupAgentOpsService.uninstallAgent(serviceId, Arrays.asList(agent));
        backupAgentOpsService.deleteDir(Arrays.asList(agent));
        return context;
    }

}
