/*
 * Polls enabled task definitions of schedule type SCHEDULE, and on a separate, longer interval
 * every schedule template factory. It turns each firing into a SCHEDULED task instance through
 * TaskInstanceManager.submit. fireDueDefinitions reads metadb on each poll and hands each
 * definition to fireIfDue, which claims the run in metadb before it looks up the template factory
 * the definition names. TemplateFactoryRegistry supplies the factories for both paths. A failure
 * of one definition or template is logged, and the loop goes on.
 */
package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.metadb.repo.task.TaskDefinitionRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.manager.TaskDefinitionManager;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;
import com.veldevel.ocp.core.task.runtime.Template;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Fires task definitions whose cron rule is due, and schedule templates at a fixed interval, each as a
 * new SCHEDULED task instance. A due definition is claimed in metadb by moving its next run time, so
 * among several program instances only one fires it.
 */
@Slf4j
@Component
public class TaskDefinitionScheduler {

    @Autowired
    private TaskDefinitionRepository taskDefinitionRepository;

    @Autowired
    private TaskDefinitionManager taskDefinitionManager;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    @Autowired
    private TemplateFactoryRegistry templateFactoryRegistry;

    /**
     * The first run comes poll-interval-ms after startup, and each later one comes that long after
     * the previous run ends (10000 ms when unset), so polls of this method never overlap.
     */
    @Scheduled(initialDelayString = "${ocp.task.schedule.poll-interval-ms:10000}",
            fixedDelayString = "${ocp.task.schedule.poll-interval-ms:10000}")
    public void fireDueDefinitions() {
        // One timestamp serves the whole poll, so every definition is judged and claimed against
        // the same now.
        Date now = new Date();
        for (TaskDefinition definition : taskDefinitionRepository.findAllEnabled(ScheduleType.SCHEDULE)) {
            try {
                // Failures are caught per definition, so one bad definition or factory does not
                // stop the rest of the poll.
                fireIfDue(definition, now);
            } catch (Exception e) {
                log.error("fire task definition {} ({}) failed", definition.getId(), definition.getName(), e);
            }
        }
    }

    /**
     * Fires the definition when its next run time has come and moves that time on; a definition with no
     * next run time only gets one.
     */
    void fireIfDue(TaskDefinition definition, Date now) {
        // This is computed before any branch because it is stored either as the first next run
        // time or as the one after this firing.
        Date nextRunTime = taskDefinitionManager.nextRunTime(definition, now);
        // A definition with no next run time is not fired in this poll. It only gets its first
        // next run time, claimed with expected value null and its last run time kept. If the
        // manager gives null, nothing is stored, and the same check repeats on the next poll.
        if (definition.getNextRunTime() == null) {
            if (nextRunTime != null) {
                taskDefinitionRepository.claimRun(definition.getId(), null, definition.getLastRunTime(), nextRunTime);
            }
            return;
        }
        // A next run time equal to now counts as due, because only a strictly later time returns
        // here.
        if (definition.getNextRunTime().after(now)) {
            return;
        }
        // The stored next run time goes as the expected value and now as the last run. A false
        // result means another program instance claimed this run first, so this one skips it.
        if (!taskDefinitionRepository.claimRun(definition.getId(), definition.getNextRunTime(), now, nextRunTime)) {
            return;
        }
        // The claim comes before this lookup, so with an unknown template name the run time still
        // moves on and no instance is submitted.
        StaticTemplateFactory factory = templateFactoryRegistry.getFactory(definition.getTemplateName());
        if (factory == null) {
            log.error("task definition {} names unknown template factory {}", definition.getId(),
                    definition.getTemplateName());
            return;
        }
        log.info("fire task definition {} ({}), template {}", definition.getId(), definition.getName(),
                definition.getTemplateName());
        taskInstanceManager.submit(factory.getTemplate(), definition.getArguments(), TaskType.SCHEDULED,
                definition.getId(), definition.getCreatorId());
    }

    /**
     * Runs every interval-ms (300000 ms when unset), counted from the end of the previous run.
     */
    @Scheduled(initialDelayString = "${ocp.task.schedule-template.interval-ms:300000}",
            fixedDelayString = "${ocp.task.schedule-template.interval-ms:300000}")
    public void fireScheduleTemplates() {
        for (ScheduleTemplateFactory factory : templateFactoryRegistry.listScheduleTemplateFactories()) {
            try {
                Template template = factory.getTemplate();
                // For a singleton, any instance with the template's name in RUNNING state blocks a
                // new firing until it leaves that state.
                if (factory.isSingleton() && taskInstanceRepository.getLastByNameState(template.getName(),
                        TaskState.RUNNING.getValue()) != null) {
                    log.info("schedule template {} is still running, skip", factory.getName());
                    continue;
                }
                // ready is asked only after the singleton check, so it is not called while a
                // singleton instance is running.
                if (!factory.ready()) {
                    continue;
                }
                // There is no definition id or creator, because these instances belong to no
                // stored definition.
                taskInstanceManager.submit(template, factory.getArgument(), TaskType.SCHEDULED, null, null);
            } catch (Exception e) {
                log.error("fire schedule template {} failed", factory.getName(), e);
            }
        }
    }
}
