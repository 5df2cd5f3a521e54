package com.veldevel.ocp.core.task.engine.constants;

import lombok.Getter;

/**
 * Who registered a task definition: the program itself, or a user's schedule.
 */
@Getter
public enum TaskDefinitionGroup {
    SYS_TRIGGERED(1L),
    USER_TRIGGERED(2L);

    private final Long groupId;

    TaskDefinitionGroup(Long groupId) {
        this.groupId = groupId;
    }
}
