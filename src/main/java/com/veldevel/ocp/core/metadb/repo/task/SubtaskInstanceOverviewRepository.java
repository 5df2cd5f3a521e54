/*
 * Persists the steps of task instances and their execution state. A row is created by insert. Each
 * execution then calls start, which writes the state, operation, run count, context and start time
 * and clears end_time. finish later writes the resulting state, context and end time. Reads of one
 * or many instances share COLUMNS and ROW_MAPPER.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.fromJson;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.getInteger;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.getOffsetDateTime;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.toJson;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.toTimestamp;

import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstanceOverview;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.SubtaskOperation;
import com.veldevel.ocp.core.task.engine.constants.SubtaskState;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

/**
 * The steps of task instances in metadb (table ocp_subtask_instance).
 */
@Repository
public class SubtaskInstanceOverviewRepository {

    /**
     * Every SELECT here uses this list, and ROW_MAPPER reads each name in it, so a column added
     * here must also be mapped there.
     */
    private static final String COLUMNS = "id, task_id, seq, name, class_name, state, operation, run_time, "
            + "context_json, start_time, end_time";

    /**
     * operation can be NULL because insert never writes it, so it is checked before valueOf. state
     * is converted directly, and valueOf throws IllegalArgumentException on a name the enum lacks.
     */
    private static final RowMapper<SubtaskInstanceOverview> ROW_MAPPER = (rs, rowNum) -> {
        String operation = rs.getString("operation");
        return SubtaskInstanceOverview.builder()
                .id(rs.getLong("id"))
                .taskId(rs.getLong("task_id"))
                .seq(rs.getInt("seq"))
                .name(rs.getString("name"))
                .className(rs.getString("class_name"))
                .state(SubtaskState.valueOf(rs.getString("state")))
                .operation(operation == null ? null : SubtaskOperation.valueOf(operation))
                .runTime(getInteger(rs, "run_time"))
                .context(fromJson(rs.getString("context_json"), Context.class))
                .startTime(getOffsetDateTime(rs, "start_time"))
                .endTime(getOffsetDateTime(rs, "end_time"))
                .build();
    };

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Inserts a PENDING step and sets its generated id on it.
     */
    public SubtaskInstanceOverview insert(SubtaskInstanceOverview subtask) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            // operation, context_json, start_time and end_time are left out, so they keep the
            // table's defaults until start writes them.
            PreparedStatement ps = connection.prepareStatement("INSERT INTO ocp_subtask_instance (task_id, seq, "
                    + "name, class_name, state, run_time) VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            ps.setLong(1, subtask.getTaskId());
            ps.setInt(2, subtask.getSeq());
            ps.setString(3, subtask.getName());
            ps.setString(4, subtask.getClassName());
            // The state written is whatever the entity holds; it is not forced here.
            ps.setString(5, subtask.getState().name());
            // setInt unboxes runTime, so the entity must carry a run count before insert; a null
            // throws NullPointerException.
            ps.setInt(6, subtask.getRunTime());
            return ps;
        }, keyHolder);
        // The generated key becomes the entity's id. The same object is returned, so callers can
        // pass it on to start and finish.
        subtask.setId(keyHolder.getKey().longValue());
        return subtask;
    }

    /**
     * The steps of one instance in template order.
     */
    public List<SubtaskInstanceOverview> findAllByTaskId(Long taskId) {
        return jdbcTemplate.query("SELECT " + COLUMNS + " FROM ocp_subtask_instance WHERE task_id = ? ORDER BY seq",
                ROW_MAPPER, taskId);
    }

    public List<SubtaskInstanceOverview> findAllByTaskIdIn(Collection<Long> taskIds) {
        // An empty IN () list is not valid SQL, so null or empty input returns an empty list
        // without querying.
        if (taskIds == null || taskIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Builds one placeholder per id, so three ids give "?, ?, ?". The ids are bound in the
        // collection's iteration order.
        String placeholders = taskIds.stream().map(id -> "?").collect(Collectors.joining(", "));
        return jdbcTemplate.query("SELECT " + COLUMNS + " FROM ocp_subtask_instance WHERE task_id IN ("
                + placeholders + ") ORDER BY task_id, seq", ROW_MAPPER, taskIds.toArray());
    }

    /**
     * Marks the start of an execution: state RUNNING with its operation, run count, context and start time.
     */
    public void start(SubtaskInstanceOverview subtask) {
        // end_time is reset to NULL so a rerun does not keep the end time of its previous
        // execution. getOperation().name() requires the operation to be set before this call.
        jdbcTemplate.update("UPDATE ocp_subtask_instance SET state = ?, operation = ?, run_time = ?, "
                + "context_json = ?, start_time = ?, end_time = NULL WHERE id = ?", subtask.getState().name(),
                subtask.getOperation().name(), subtask.getRunTime(), toJson(subtask.getContext()),
                toTimestamp(subtask.getStartTime()), subtask.getId());
    }

    /**
     * Marks the end of an execution with its state and the context it left.
     */
    public void finish(SubtaskInstanceOverview subtask) {
        // Only state, context and end time change here; operation, run_time and start_time stay as
        // start wrote them.
        jdbcTemplate.update("UPDATE ocp_subtask_instance SET state = ?, context_json = ?, end_time = ? WHERE id = ?",
                subtask.getState().name(), toJson(subtask.getContext()), toTimestamp(subtask.getEndTime()),
                subtask.getId());
    }
}
