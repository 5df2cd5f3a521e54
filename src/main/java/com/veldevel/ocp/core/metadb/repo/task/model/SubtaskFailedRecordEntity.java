package com.veldevel.ocp.core.metadb.repo.task.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of ocp_subtask_failed_record: the error of one failed execution of a step. errorCode, key and
 * args are those of the platform error that failed it, and are null for any other exception.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SubtaskFailedRecordEntity {
    private Long id;
    private Long subtaskId;
    private Integer runTime;
    private String errorCode;
    private String key;
    private Object[] args;
    private String message;
    private OffsetDateTime createTime;
}
