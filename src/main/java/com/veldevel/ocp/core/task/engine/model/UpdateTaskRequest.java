package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The new schedule, template and arguments of an existing task definition; every field replaces the
 * stored one.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateTaskRequest {
    private Long taskId;
    private String scheduleRule;
    private Date scheduleStartTime;
    private Date scheduleEndTime;
    private String scheduleDurationUnit;
    private Argument arguments;
    private ScheduleType scheduleType;
    private String templateName;
}
