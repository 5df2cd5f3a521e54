package com.veldevel.ocp.service.task.param;

import com.veldevel.ocp.core.task.engine.constants.TaskType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters of a task instance query; a null field does not filter. startTime and endTime bound the
 * instance's start time.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskInstanceQueryParam {
    private String name;
    private String status;
    private TaskType type;
    private Long hostId;
    private Long clusterId;
    private List<Long> clusterIdList;
    private Long tenantId;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}
