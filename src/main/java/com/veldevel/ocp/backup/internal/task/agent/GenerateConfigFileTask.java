/*
 * Generates the configuration file for one agent, passing the agent, its type and the configName
 * value from the context to generateConfFile.
 */
package com.veldevel.ocp.backup.internal.task.agent;

import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.internal.operation.model.AgentMachineInfo;
import com.veldevel.ocp.core.task.common.Context;

import java.util.ArrayList;
import java.util.List;

public class GenerateConfigFileTask extends AbstractOpsAgentTask {
    @Override
    public String getName() {
        return "Generate the config file of agent";
    }

    @Override
    public Context run(Context context) {
        List<AgentMachineInfo> agents = new ArrayList<>();
        AgentMachineInfo agent = extractFromContext(context);
        agents.add(agent);
        // The agent type is parsed again from the context rather than taken from the built agent;
        // both come from the same agentType key.
        backupAgentOpsService.generateConfFile(agents, AgentType.fromValue(context.get("agentType")),
                context.get("configName"));

        return context;
    }

}
