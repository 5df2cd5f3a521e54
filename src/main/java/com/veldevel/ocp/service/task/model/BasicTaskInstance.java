package com.veldevel.ocp.service.task.model;

import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task instance as listed: its state and times, and the cluster it works on when it has one.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BasicTaskInstance {
    private Long id;
    private String name;
    private TaskType type;
    private TaskState status;
    private ClusterInfo cluster;
    private Long tenantId;
    private Long hostId;
    private Long creatorId;
    private OffsetDateTime startTime;
    private OffsetDateTime finishTime;

    /**
     * The cluster a task instance works on.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ClusterInfo {
        private Long id;
    }
}
