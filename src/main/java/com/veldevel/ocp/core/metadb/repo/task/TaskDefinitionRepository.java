/*
 * Stores task definitions: their schedule, the template and arguments they run, and enabled and
 * status flags. insert creates a row and sets its generated id on the object. updateSchedule and
 * updateEnable change it later, and deleteById removes it. claimRun advances last_run_time and
 * next_run_time only if next_run_time still holds the value the caller read. Every read shares
 * COLUMNS and ROW_MAPPER.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.fromJson;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.getDate;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.getLong;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.toJson;
import static com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport.toTimestamp;

import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

/**
 * Task definitions in metadb (table ocp_task_definition).
 */
@Repository
public class TaskDefinitionRepository {

    /**
     * Every SELECT here uses this list, and ROW_MAPPER reads each name, so both must change
     * together.
     */
    private static final String COLUMNS = "id, name, creator_id, group_id, schedule_type, schedule_rule, "
            + "schedule_start_time, schedule_end_time, schedule_duration_unit, template_name, arguments_json, "
            + "enabled, status, last_run_time, next_run_time, create_time, update_time";

    /**
     * schedule_type and status may be NULL, so each is checked before valueOf; an unknown name
     * makes valueOf throw. creator_id and group_id go through getLong rather than rs.getLong,
     * which turns SQL NULL into 0. enabled uses rs.getBoolean, which reads NULL as false.
     */
    private static final RowMapper<TaskDefinition> ROW_MAPPER = (rs, rowNum) -> {
        String scheduleType = rs.getString("schedule_type");
        String status = rs.getString("status");
        return TaskDefinition.builder()
                .id(rs.getLong("id"))
                .name(rs.getString("name"))
                .creatorId(getLong(rs, "creator_id"))
                .groupId(getLong(rs, "group_id"))
                .scheduleType(scheduleType == null ? null : ScheduleType.valueOf(scheduleType))
                .scheduleRule(rs.getString("schedule_rule"))
                .scheduleStartTime(getDate(rs, "schedule_start_time"))
                .scheduleEndTime(getDate(rs, "schedule_end_time"))
                .scheduleDurationUnit(rs.getString("schedule_duration_unit"))
                .templateName(rs.getString("template_name"))
                .arguments(fromJson(rs.getString("arguments_json"), Argument.class))
                .enable(rs.getBoolean("enabled"))
                .status(status == null ? null : TaskDefinitionStatus.valueOf(status))
                .lastRunTime(getDate(rs, "last_run_time"))
                .nextRunTime(getDate(rs, "next_run_time"))
                .createTime(getDate(rs, "create_time"))
                .updateTime(getDate(rs, "update_time"))
                .build();
    };

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Inserts the definition and sets its generated id on it.
     */
    public TaskDefinition insert(TaskDefinition definition) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            // Column order differs from COLUMNS: schedule start, end and duration unit come last
            // as parameters 13 to 15. last_run_time is not written. The indexes below must follow
            // this list.
            PreparedStatement ps = connection.prepareStatement("INSERT INTO ocp_task_definition (name, creator_id, "
                    + "group_id, schedule_type, schedule_rule, template_name, arguments_json, enabled, status, "
                    + "next_run_time, create_time, update_time, schedule_start_time, schedule_end_time, "
                    + "schedule_duration_unit) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, definition.getName());
            // setObject takes the boxed Long directly, where setLong would unbox it and throw
            // NullPointerException on null.
            ps.setObject(2, definition.getCreatorId());
            ps.setObject(3, definition.getGroupId());
            ps.setString(4, definition.getScheduleType() == null ? null : definition.getScheduleType().name());
            ps.setString(5, definition.getScheduleRule());
            ps.setString(6, definition.getTemplateName());
            ps.setString(7, toJson(definition.getArguments()));
            // A null or false enable is stored as false.
            ps.setBoolean(8, Boolean.TRUE.equals(definition.getEnable()));
            ps.setString(9, definition.getStatus() == null ? null : definition.getStatus().name());
            ps.setTimestamp(10, toTimestamp(definition.getNextRunTime()));
            ps.setTimestamp(11, toTimestamp(definition.getCreateTime()));
            ps.setTimestamp(12, toTimestamp(definition.getUpdateTime()));
            ps.setTimestamp(13, toTimestamp(definition.getScheduleStartTime()));
            ps.setTimestamp(14, toTimestamp(definition.getScheduleEndTime()));
            ps.setString(15, definition.getScheduleDurationUnit());
            return ps;
        }, keyHolder);
        // The generated key becomes the definition's id, and the same object is returned.
        definition.setId(keyHolder.getKey().longValue());
        return definition;
    }

    /**
     * Writes the schedule, template and arguments of the definition.
     */
    public void updateSchedule(TaskDefinition definition) {
        // Leaves name, creator, group, enabled, status, last_run_time and create_time unchanged.
        // update_time comes from the definition, so the caller must set it.
        jdbcTemplate.update("UPDATE ocp_task_definition SET schedule_type = ?, schedule_rule = ?, "
                + "schedule_start_time = ?, schedule_end_time = ?, schedule_duration_unit = ?, template_name = ?, "
                + "arguments_json = ?, next_run_time = ?, update_time = ? WHERE id = ?",
                definition.getScheduleType() == null ? null : definition.getScheduleType().name(),
                definition.getScheduleRule(), toTimestamp(definition.getScheduleStartTime()),
                toTimestamp(definition.getScheduleEndTime()), definition.getScheduleDurationUnit(),
                definition.getTemplateName(), toJson(definition.getArguments()),
                toTimestamp(definition.getNextRunTime()), toTimestamp(definition.getUpdateTime()), definition.getId());
    }

    public void updateEnable(Long id, boolean enable, Date nextRunTime) {
        // Unlike updateSchedule, this stamps update_time with the current time. next_run_time is
        // written exactly as passed.
        jdbcTemplate.update("UPDATE ocp_task_definition SET enabled = ?, next_run_time = ?, update_time = ? "
                + "WHERE id = ?", enable, toTimestamp(nextRunTime), toTimestamp(new Date()), id);
    }

    /**
     * Moves next_run_time from the value the caller saw to a new one. Only one caller wins when several
     * program instances poll together; false means another one moved it first.
     */
    public boolean claimRun(Long id, Date expectedNextRunTime, Date lastRunTime, Date nextRunTime) {
        // In SQL, "next_run_time = NULL" never matches, so an expected null needs its own IS NULL
        // condition. Without it, a definition with no next run could never be claimed.
        if (expectedNextRunTime == null) {
            return jdbcTemplate.update("UPDATE ocp_task_definition SET last_run_time = ?, next_run_time = ? "
                    + "WHERE id = ? AND next_run_time IS NULL", toTimestamp(lastRunTime), toTimestamp(nextRunTime),
                    id) == 1;
        }
        // Works as a compare-and-set. Example: two instances both read 10:00. The first update
        // matches one row, sets 10:05 and returns true. The second then finds 10:05, not 10:00,
        // updates no row and returns false.
        return jdbcTemplate.update("UPDATE ocp_task_definition SET last_run_time = ?, next_run_time = ? "
                + "WHERE id = ? AND next_run_time = ?", toTimestamp(lastRunTime), toTimestamp(nextRunTime), id,
                toTimestamp(expectedNextRunTime)) == 1;
    }

    /**
     * An unknown id deletes nothing and raises no error. Only the definition row is touched here.
     */
    public void deleteById(Long id) {
        jdbcTemplate.update("DELETE FROM ocp_task_definition WHERE id = ?", id);
    }

    public TaskDefinition findById(Long id) {
        // query is used instead of queryForObject, so a missing row gives null rather than an
        // exception.
        List<TaskDefinition> list = jdbcTemplate.query("SELECT " + COLUMNS + " FROM ocp_task_definition WHERE id = ?",
                ROW_MAPPER, id);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<TaskDefinition> findAllByTemplateNameIn(Collection<String> templateNames) {
        // An empty IN () list is not valid SQL, so null or empty input returns an empty list
        // without querying.
        if (templateNames == null || templateNames.isEmpty()) {
            return Collections.emptyList();
        }
        // Builds one placeholder per name, so two names give "?, ?". Duplicate names still match
        // each row once.
        String placeholders = templateNames.stream().map(name -> "?").collect(Collectors.joining(", "));
        return jdbcTemplate.query("SELECT " + COLUMNS + " FROM ocp_task_definition WHERE template_name IN ("
                + placeholders + ") ORDER BY id", ROW_MAPPER, templateNames.toArray());
    }

    public List<TaskDefinition> findAllEnabled(ScheduleType scheduleType) {
        // scheduleType must be non-null because name() is called on it. Rows that are disabled or
        // of another type are skipped, and results are ordered by id.
        return jdbcTemplate.query("SELECT " + COLUMNS + " FROM ocp_task_definition WHERE enabled = ? "
                + "AND schedule_type = ? ORDER BY id", ROW_MAPPER, true, scheduleType.name());
    }
}
