package com.veldevel.ocp.core.task.engine.constants;

/**
 * The state of a task instance. An instance runs until a step fails or every step has succeeded.
 */
public enum TaskState {
    RUNNING,
    FAILED,
    SUCCESSFUL;

    public String getValue() {
        return name();
    }

    /**
     * Whether the instance has stopped running, failed or succeeded.
     */
    public boolean isTerminateState() {
        return this != RUNNING;
    }
}
