/*
 * Stores and reads task instances in table ocp_task_instance through Spring's JdbcTemplate,
 * converting values with TaskRowSupport. insert creates the row and writes the generated id back
 * onto the entity. updateContext, finish and restartFailed then change that row by id. findById,
 * getLastByNameState, findPage and count read rows back. Every SELECT uses COLUMNS and is mapped
 * by ROW_MAPPER. Type and status are stored as enum names.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.fromJson;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.getLong;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.getOffsetDateTime;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.toJson;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.toTimestamp;

import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

/**
 * Task instances in metadb (table ocp_task_instance).
 */
@Repository
public class TaskInstanceRepository {

    /**
     * The column list shared by every SELECT here. A new column must be added both here and in
     * ROW_MAPPER.
     */
    private static final String COLUMNS = "id, name, task_definition_id, type, status, context_json, cluster_id, "
            + "tenant_id, host_id, creator_id, error_message, start_time, finish_time";

    /**
     * Reads columns by name, so their order in COLUMNS does not matter. Nullable numbers go
     * through getLong so that SQL NULL stays null rather than 0. Enum.valueOf throws on a stored
     * name that the enum does not have.
     */
    private static final RowMapper<TaskInstanceEntity> ROW_MAPPER = (rs, rowNum) -> TaskInstanceEntity.builder()
            .id(rs.getLong("id"))
            .name(rs.getString("name"))
            .taskDefinitionId(getLong(rs, "task_definition_id"))
            .type(TaskType.valueOf(rs.getString("type")))
            .status(TaskState.valueOf(rs.getString("status")))
            .context(fromJson(rs.getString("context_json"), Context.class))
            .clusterId(getLong(rs, "cluster_id"))
            .tenantId(getLong(rs, "tenant_id"))
            .hostId(getLong(rs, "host_id"))
            .creatorId(getLong(rs, "creator_id"))
            .errorMessage(rs.getString("error_message"))
            .startTime(getOffsetDateTime(rs, "start_time"))
            .finishTime(getOffsetDateTime(rs, "finish_time"))
            .build();

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Inserts the instance and sets its generated id on it.
     */
    public TaskInstanceEntity insert(TaskInstanceEntity entity) {
        // RETURN_GENERATED_KEYS below makes the driver fill this holder with the id the database
        // assigns.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            // error_message and finish_time are not inserted; they stay NULL until finish sets
            // them.
            PreparedStatement ps = connection.prepareStatement("INSERT INTO ocp_task_instance (name, "
                    + "task_definition_id, type, status, context_json, cluster_id, tenant_id, host_id, creator_id, "
                    + "start_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, entity.getName());
            // setObject writes SQL NULL for a null Long, which setLong cannot do.
            ps.setObject(2, entity.getTaskDefinitionId());
            // Type and status must be set before insert; name() on a null enum throws
            // NullPointerException.
            ps.setString(3, entity.getType().name());
            ps.setString(4, entity.getStatus().name());
            // A null context becomes a NULL column.
            ps.setString(5, toJson(entity.getContext()));
            ps.setObject(6, entity.getClusterId());
            ps.setObject(7, entity.getTenantId());
            ps.setObject(8, entity.getHostId());
            ps.setObject(9, entity.getCreatorId());
            ps.setTimestamp(10, toTimestamp(entity.getStartTime()));
            return ps;
        }, keyHolder);
        // getKey expects exactly one generated key. The same entity object is changed and
        // returned.
        entity.setId(keyHolder.getKey().longValue());
        return entity;
    }

    public TaskInstanceEntity findById(Long id) {
        List<TaskInstanceEntity> list = jdbcTemplate.query(
                "SELECT " + COLUMNS + " FROM ocp_task_instance WHERE id = ?", ROW_MAPPER, id);
        // Null when no row has this id.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The latest instance with this name in this state, or null.
     */
    public TaskInstanceEntity getLastByNameState(String name, String state) {
        // state must be an enum name as stored, e.g. "FAILED". ORDER BY id DESC LIMIT 1 keeps only
        // the row with the highest id.
        List<TaskInstanceEntity> list = jdbcTemplate.query("SELECT " + COLUMNS + " FROM ocp_task_instance "
                + "WHERE name = ? AND status = ? ORDER BY id DESC LIMIT 1", ROW_MAPPER, name, state);
        return list.isEmpty() ? null : list.get(0);
    }

    public void updateContext(Long id, Context context) {
        // Replaces the whole stored context and leaves status and times as they are.
        jdbcTemplate.update("UPDATE ocp_task_instance SET context_json = ? WHERE id = ?", toJson(context), id);
    }

    /**
     * Ends the instance in the given state with its last context and, for a failure, the error.
     */
    public void finish(Long id, TaskState state, Context context, String errorMessage, OffsetDateTime finishTime) {
        // A single statement writes status, context, error and finish time. A null errorMessage
        // stores NULL and so clears any earlier error.
        jdbcTemplate.update("UPDATE ocp_task_instance SET status = ?, context_json = ?, error_message = ?, "
                + "finish_time = ? WHERE id = ?", state.name(), toJson(context), errorMessage,
                toTimestamp(finishTime), id);
    }

    /**
     * Moves a FAILED instance back to RUNNING; false when it was not FAILED.
     */
    public boolean restartFailed(Long id) {
        // The WHERE status = FAILED check and the update are one statement, so of two concurrent
        // calls only one can change the row. For example, a RUNNING instance matches 0 rows and
        // gives false. start_time is kept.
        return jdbcTemplate.update("UPDATE ocp_task_instance SET status = ?, error_message = NULL, "
                + "finish_time = NULL WHERE id = ? AND status = ?", TaskState.RUNNING.name(), id,
                TaskState.FAILED.name()) == 1;
    }

    /**
     * The instances matching a WHERE condition written with ? placeholders, newest first.
     */
    public List<TaskInstanceEntity> findPage(String condition, List<Object> args, Long offset, Integer limit) {
        // condition is placed into the SQL as it is, and args fill its ? in order. For example,
        // "status = ? AND cluster_id = ?" takes args ["RUNNING", 5].
        StringBuilder sql = new StringBuilder("SELECT ").append(COLUMNS).append(" FROM ocp_task_instance WHERE ")
                .append(condition).append(" ORDER BY id DESC");
        // Copied so that the limit and offset appended below do not change the caller's list.
        List<Object> allArgs = new ArrayList<>(args);
        if (limit != null) {
            // Limit and offset are appended after the condition's args, matching the order of the
            // placeholders. With limit 20 and offset 40, rows 41 to 60 come back. A null offset
            // means 0. A null limit returns every row and ignores offset.
            sql.append(" LIMIT ? OFFSET ?");
            allArgs.add(limit);
            allArgs.add(offset == null ? 0L : offset);
        }
        return jdbcTemplate.query(sql.toString(), ROW_MAPPER, allArgs.toArray());
    }

    public long count(String condition, List<Object> args) {
        // Takes the same condition and args as findPage, giving the total for paging.
        Long count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ocp_task_instance WHERE " + condition,
                Long.class, args.toArray());
        // Reads a null result as zero.
        return count == null ? 0L : count;
    }
}
