/*
 * Schedules the log piece detection job: each run builds a one-step template wrapping
 * DetectLogPieceTask with an empty argument, and ready() skips a run while an earlier instance
 * with the same name is still running.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceEntity;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.ScheduleTemplateFactory;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BackupDetectLogPieceSchedule implements ScheduleTemplateFactory {
    @Override
    public String getName() {
        return "Detect log piece";
    }

    @Override
    public Template getTemplate() {
        // The template takes its name from getName, which ready() also uses to find earlier
        // instances, so the two must stay equal.
        return new TemplateBuilder().name(getName())
                .andThen(new DetectLogPieceTask())
                .build();
    }

    @Override
    public Argument getArgument() {
        return new Argument();
    }

    @Override
    public boolean ready() {
        TaskInstanceRepository taskInstanceRepo = BeanUtils.getBean(TaskInstanceRepository.class);
        // Only the latest instance in RUNNING state is checked; a null result means none is
        // running.
        TaskInstanceEntity entity = taskInstanceRepo.getLastByNameState(getName(), TaskState.RUNNING.name());
        if (entity != null) {
            log.info("The last detect log piece task is still running, skip current task.");
            return false;
        }
        return true;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
