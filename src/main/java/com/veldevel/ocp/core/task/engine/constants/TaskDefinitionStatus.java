package com.veldevel.ocp.core.task.engine.constants;

/**
 * The status of a task definition; NORMAL is the status a definition is created with.
 */
public enum TaskDefinitionStatus {
    NORMAL
}
