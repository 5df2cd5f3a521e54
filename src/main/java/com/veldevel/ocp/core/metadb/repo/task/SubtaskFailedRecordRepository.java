/*
 * Stores and reads the error records of failed step executions, keyed by step id and run count.
 * insert writes an entity's error code, message key, arguments (as JSON), message and create time,
 * and lets the table assign the id. findAllBySubtaskId maps rows back through ROW_MAPPER.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.fromJson;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.getInteger;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.getOffsetDateTime;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.toJson;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.toTimestamp;

import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskFailedRecordEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * The errors of failed step executions in metadb (table ocp_subtask_failed_record).
 */
@Repository
public class SubtaskFailedRecordRepository {

    /**
     * Maps one row back into an entity. args_json is read back as an Object array, the form insert
     * serialized from the entity's args.
     */
    private static final RowMapper<SubtaskFailedRecordEntity> ROW_MAPPER = (rs, rowNum) ->
            SubtaskFailedRecordEntity.builder()
                    .id(rs.getLong("id"))
                    .subtaskId(rs.getLong("subtask_id"))
                    .runTime(getInteger(rs, "run_time"))
                    .errorCode(rs.getString("error_code"))
                    .key(rs.getString("error_key"))
                    .args(fromJson(rs.getString("args_json"), Object[].class))
                    .message(rs.getString("message"))
                    .createTime(getOffsetDateTime(rs, "create_time"))
                    .build();

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The id column is not written, so the table generates it. create_time comes from the entity
     * rather than the clock, so the caller must set it.
     */
    public void insert(SubtaskFailedRecordEntity record) {
        jdbcTemplate.update("INSERT INTO ocp_subtask_failed_record (subtask_id, run_time, error_code, error_key, "
                + "args_json, message, create_time) VALUES (?, ?, ?, ?, ?, ?, ?)", record.getSubtaskId(),
                record.getRunTime(), record.getErrorCode(), record.getKey(), toJson(record.getArgs()),
                record.getMessage(), toTimestamp(record.getCreateTime()));
    }

    /**
     * Returns every record of one step across all its runs, ordered by id. A step with no records
     * yields an empty list.
     */
    public List<SubtaskFailedRecordEntity> findAllBySubtaskId(Long subtaskId) {
        return jdbcTemplate.query("SELECT id, subtask_id, run_time, error_code, error_key, args_json, message, "
                + "create_time FROM ocp_subtask_failed_record WHERE subtask_id = ? ORDER BY id", ROW_MAPPER, subtaskId);
    }
}
