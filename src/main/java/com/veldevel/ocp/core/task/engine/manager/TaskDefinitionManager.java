/*
 * Creates, updates, deletes, enables and disables task definitions in metadb, and computes each
 * definition's next run time from its cron rule, start time and end time. Every write that changes
 * the schedule or the enable flag recomputes nextRunTime from the current time. A disabled
 * definition always gets a null nextRunTime. nextRunTime is public and takes any reference time.
 * An unusable rule yields null and is only logged as a warning.
 */
package com.veldevel.ocp.core.task.engine.manager;

import com.veldevel.ocp.core.metadb.repo.task.TaskDefinitionRepository;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;
import com.veldevel.ocp.core.task.engine.model.CreateTaskRequest;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;
import com.veldevel.ocp.core.task.engine.model.UpdateTaskRequest;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Service;

/**
 * Keeps task definitions in metadb and works out when each one runs next. A rule that is empty or not a
 * valid six-field cron expression is stored as given but never fires.
 */
@Slf4j
@Service
public class TaskDefinitionManager {

    @Autowired
    private TaskDefinitionRepository taskDefinitionRepository;

    /**
     * A null name or template name makes Validate throw NullPointerException, and a blank one
     * makes it throw IllegalArgumentException. When the request leaves them out, enable defaults
     * to true, status to NORMAL and arguments to a new Argument.
     */
    public TaskDefinition createTask(CreateTaskRequest request) {
        Validate.notBlank(request.getName(), "task name must not be blank");
        Validate.notBlank(request.getTemplateName(), "template name must not be blank");
        Date now = new Date();
        TaskDefinition definition = TaskDefinition.builder()
                .name(request.getName())
                .creatorId(request.getCreatorId())
                .groupId(request.getGroupId())
                .scheduleType(request.getScheduleType())
                .scheduleRule(request.getScheduleRule())
                .templateName(request.getTemplateName())
                .arguments(request.getArguments() == null ? new Argument() : request.getArguments())
                .enable(request.getEnable() == null || request.getEnable())
                .status(request.getStatus() == null ? TaskDefinitionStatus.NORMAL : request.getStatus())
                .createTime(now)
                .updateTime(now)
                .build();
        // This is computed after build because nextRunTime reads the built definition. A new
        // definition has no start or end time, so only the rule and now decide the result. A
        // disabled definition is stored with no next run time.
        definition.setNextRunTime(Boolean.TRUE.equals(definition.getEnable()) ? nextRunTime(definition, now) : null);
        // An unusable rule is still inserted; it is only logged, and its nextRunTime is already
        // null.
        warnIfInvalidRule(definition);
        return taskDefinitionRepository.insert(definition);
    }

    /**
     * The schedule, template and arguments are replaced with the request's values, nulls included,
     * so a caller must send every field. Name, group, creator, status and enable keep their stored
     * values.
     */
    public void updateTask(UpdateTaskRequest request) {
        // Throws NullPointerException when no definition has this id.
        TaskDefinition definition = nullSafeGet(request.getTaskId());
        definition.setScheduleRule(request.getScheduleRule());
        definition.setScheduleStartTime(request.getScheduleStartTime());
        definition.setScheduleEndTime(request.getScheduleEndTime());
        definition.setScheduleDurationUnit(request.getScheduleDurationUnit());
        definition.setArguments(request.getArguments());
        definition.setScheduleType(request.getScheduleType());
        definition.setTemplateName(request.getTemplateName());
        Date now = new Date();
        definition.setUpdateTime(now);
        // The stored enable flag decides whether a new next run time is computed from now, so
        // editing a disabled definition leaves it without one.
        definition.setNextRunTime(Boolean.TRUE.equals(definition.getEnable()) ? nextRunTime(definition, now) : null);
        warnIfInvalidRule(definition);
        taskDefinitionRepository.updateSchedule(definition);
    }

    /**
     * Deletes without first checking that the id exists, unlike enable and disable.
     */
    public void deleteTask(Long taskId) {
        taskDefinitionRepository.deleteById(taskId);
    }

    /**
     * Enables the definition; it next runs at the first due time from now, missed runs are not made up.
     */
    public void enableTask(long taskId) {
        TaskDefinition definition = nullSafeGet(taskId);
        // An unusable rule or a passed end time leaves the definition enabled but with a null next
        // run time.
        taskDefinitionRepository.updateEnable(taskId, true, nextRunTime(definition, new Date()));
    }

    public void disableTask(long taskId) {
        // The lookup is done only so that an unknown id throws instead of updating nothing; the
        // next run time is cleared.
        nullSafeGet(taskId);
        taskDefinitionRepository.updateEnable(taskId, false, null);
    }

    public List<TaskDefinition> listByTemplateName(String templateName) {
        // Runs the same query as listByTemplateNameIn, with a one-element list.
        return taskDefinitionRepository.findAllByTemplateNameIn(Collections.singletonList(templateName));
    }

    public List<TaskDefinition> listByTemplateNameIn(List<String> templateNames) {
        return taskDefinitionRepository.findAllByTemplateNameIn(templateNames);
    }

    /**
     * The first time after the given time that the rule matches inside the definition's start and end
     * times; null when the rule is unusable or no such time is left.
     */
    public Date nextRunTime(TaskDefinition definition, Date after) {
        String rule = definition.getScheduleRule();
        if (!isValidRule(rule)) {
            return null;
        }
        Date from = after;
        if (definition.getScheduleStartTime() != null && definition.getScheduleStartTime().after(from)) {
            // CronExpression.next returns a time strictly after its argument, so stepping back one
            // millisecond lets the start time itself be chosen. Example: rule 0 0 * * * *, after
            // 09:30 and start 10:00:00 give from 09:59:59.999 and a next run of 10:00:00, not
            // 11:00:00.
            from = new Date(definition.getScheduleStartTime().getTime() - 1);
        }
        // Cron times are matched in the JVM's default time zone, and the result is converted back
        // in the same zone.
        LocalDateTime next = CronExpression.parse(rule)
                .next(LocalDateTime.ofInstant(from.toInstant(), ZoneId.systemDefault()));
        // next is null when the rule can never match again.
        if (next == null) {
            return null;
        }
        Date nextTime = Date.from(next.atZone(ZoneId.systemDefault()).toInstant());
        // A match past the end time ends the schedule; the time is not moved back inside the
        // window.
        if (definition.getScheduleEndTime() != null && nextTime.after(definition.getScheduleEndTime())) {
            return null;
        }
        return nextTime;
    }

    private static boolean isValidRule(String rule) {
        // Blank rules are turned away before Spring's parser sees them.
        return StringUtils.isNotBlank(rule) && CronExpression.isValidExpression(rule);
    }

    private static void warnIfInvalidRule(TaskDefinition definition) {
        if (!isValidRule(definition.getScheduleRule())) {
            log.warn("task definition {} has no valid cron rule '{}', it will not fire", definition.getName(),
                    definition.getScheduleRule());
        }
    }

    /**
     * Looks up by id and throws NullPointerException naming the id when no row exists. updateTask,
     * enableTask and disableTask all go through it.
     */
    private TaskDefinition nullSafeGet(Long taskId) {
        TaskDefinition definition = taskDefinitionRepository.findById(taskId);
        Validate.notNull(definition, "task definition %s not found", taskId);
        return definition;
    }
}
