/*
 * Holds one ocp_task_instance row. id stays null until TaskInstanceRepository.insert sets the
 * generated key. type and status are required for insert. errorMessage and finishTime stay null
 * until finish, and restartFailed clears them again.
 */
package com.veldevel.ocp.core.metadb.repo.task.model;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of ocp_task_instance: one run of a template with its latest context.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskInstanceEntity {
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
