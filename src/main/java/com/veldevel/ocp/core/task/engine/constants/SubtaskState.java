package com.veldevel.ocp.core.task.engine.constants;

/**
 * The state of one step of a task instance; a step stays PENDING until the engine reaches it.
 */
public enum SubtaskState {
    PENDING,
    RUNNING,
    FAILED,
    SUCCESSFUL
}
