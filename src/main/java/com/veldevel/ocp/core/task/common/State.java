package com.veldevel.ocp.core.task.common;

/**
 * The outcome state of a task as shown to callers; its values match those of the engine's TaskState.
 */
public enum State {
    RUNNING,
    FAILED,
    SUCCESSFUL;

    /**
     * The state of the given value; null for a null value.
     */
    public static State fromValue(String value) {
        return value == null ? null : State.valueOf(value);
    }
}
