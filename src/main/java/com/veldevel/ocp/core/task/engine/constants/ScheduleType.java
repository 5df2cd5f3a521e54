package com.veldevel.ocp.core.task.engine.constants;

/**
 * How a task definition is fired; SCHEDULE fires it whenever its cron rule is due.
 */
public enum ScheduleType {
    SCHEDULE
}
