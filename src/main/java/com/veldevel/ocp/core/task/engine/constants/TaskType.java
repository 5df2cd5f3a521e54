package com.veldevel.ocp.core.task.engine.constants;

/**
 * How a task instance came to be: submitted directly, or fired from a definition or schedule template.
 */
public enum TaskType {
    MANUAL,
    SCHEDULED
}
