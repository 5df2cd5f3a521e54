package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One run of a template: its state, its latest context and, when it failed, the error of the failing
 * step.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskInstance {
    private Long id;
    private String name;
    private Long taskDefinitionId;
    private TaskType type;
    private TaskState status;
    private Context context;
    private Long clusterId;
    private Long tenantId;
    private Long hostId;
    private Long creatorId;
    private String errorMessage;
    private OffsetDateTime startTime;
    private OffsetDateTime finishTime;
}
