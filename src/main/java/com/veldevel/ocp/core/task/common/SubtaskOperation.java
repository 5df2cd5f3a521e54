package com.veldevel.ocp.core.task.common;

/**
 * How a step execution was started: the first run, or a retry of a failed run.
 */
public enum SubtaskOperation {
    EXECUTE,
    RETRY
}
