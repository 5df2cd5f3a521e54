/*
 * Base for agent lifecycle subtasks: each subclass rebuilds one agent's machine description from
 * the shared task context with extractFromContext and hands it to BackupAgentOpsService, while
 * timeout, cancel and rollback behaviour is shared here.
 */
package com.veldevel.ocp.backup.internal.task.agent;

import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.internal.operation.BackupAgentOpsService;
import com.veldevel.ocp.backup.internal.operation.model.AgentMachineInfo;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

public abstract class AbstractOpsAgentTask implements Subtask {

    /**
     * Fetched from the bean container when each task object is created.
     */
    protected BackupAgentOpsService backupAgentOpsService = BeanUtils.getBean(BackupAgentOpsService.class);

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public void cancel() {

    }

    /**
     * Long.valueOf throws NumberFormatException unless HOST_ID holds a numeric string; the other
     * fields are copied from their context keys, with agentType mapped by AgentType.fromValue.
     */
    protected AgentMachineInfo extractFromContext(Context context) {
        AgentMachineInfo.AgentMachineInfoBuilder agentBuilder = AgentMachineInfo.builder();
        agentBuilder.hostId(Long.valueOf(context.get(ContextKey.HOST_ID.getValue())))
                .ip(context.get("ip"))
                .sshPort(context.get("sshPort"))
                .rpcPort(context.get("rpcPort"))
                .agentType(AgentType.fromValue(context.get("agentType")));
        return agentBuilder.build();
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }
}
