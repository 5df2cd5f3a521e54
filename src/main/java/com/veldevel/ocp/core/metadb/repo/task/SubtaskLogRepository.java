/*
 * Appends the engine's log text for one step execution, keyed by step id and run count. Each call
 * adds one row. Its create_time is taken from the clock when the row is written, not supplied by
 * the caller.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.toTimestamp;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The engine's log of each step execution in metadb (table ocp_subtask_log), one row per execution.
 */
@Repository
public class SubtaskLogRepository {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public void insert(Long subtaskId, Integer runTime, String logContent) {
        jdbcTemplate.update("INSERT INTO ocp_subtask_log (subtask_id, run_time, log_content, create_time) "
                + "VALUES (?, ?, ?, ?)", subtaskId, runTime, logContent, toTimestamp(OffsetDateTime.now()));
    }
}
