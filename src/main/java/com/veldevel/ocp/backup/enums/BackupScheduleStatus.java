package com.veldevel.ocp.backup.enums;

import com.veldevel.ocp.core.task.engine.model.TaskDefinition;

/**
 * Whether a backup object has a schedule task, and whether that task is enabled.
 */
public enum BackupScheduleStatus {
    NONE,
    SCHEDULED,
    UNSCHEDULED,
    ;

    /**
     * NONE without a definition, SCHEDULED for an enabled one, UNSCHEDULED otherwise.
     */
    public static BackupScheduleStatus fromTaskDefinition(TaskDefinition taskDefinition) {
        if (taskDefinition == null) {
            return NONE;
        }
        return Boolean.TRUE.equals(taskDefinition.getEnable()) ? SCHEDULED : UNSCHEDULED;
    }
}
