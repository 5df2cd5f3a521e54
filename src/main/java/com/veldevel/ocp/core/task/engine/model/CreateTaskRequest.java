package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A new task definition. A null enable means enabled and a null status means NORMAL.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateTaskRequest {
    private String name;
    private Long creatorId;
    private Long groupId;
    private ScheduleType scheduleType;
    /**
     * Six-field cron rule with seconds.
     */
    private String scheduleRule;
    private String templateName;
    private Argument arguments;
    private Boolean enable;
    private TaskDefinitionStatus status;
}
