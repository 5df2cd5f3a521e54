package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored task definition: a template fired on a cron rule with its arguments. The scheduler fires an
 * enabled definition when nextRunTime is due, and only inside the optional start and end times.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskDefinition {
    private Long id;
    private String name;
    private Long creatorId;
    private Long groupId;
    private ScheduleType scheduleType;
    private String scheduleRule;
    private Date scheduleStartTime;
    private Date scheduleEndTime;
    /**
     * Kept as given by the caller; the scheduler does not read it.
     */
    private String scheduleDurationUnit;
    private String templateName;
    private Argument arguments;
    private Boolean enable;
    private TaskDefinitionStatus status;
    private Date lastRunTime;
    private Date nextRunTime;
    private Date createTime;
    private Date updateTime;
}
