package com.veldevel.ocp.core.metadb.repo.task.model;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.SubtaskOperation;
import com.veldevel.ocp.core.task.engine.constants.SubtaskState;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of ocp_subtask_instance: one step of a task instance. runTime counts the executions so far,
 * and context is the context of the latest execution, stored when it started and again when it ended.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SubtaskInstanceOverview {
    private Long id;
    private Long taskId;
    private Integer seq;
    private String name;
    private String className;
    private SubtaskState state;
    private SubtaskOperation operation;
    private Integer runTime;
    private Context context;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}
