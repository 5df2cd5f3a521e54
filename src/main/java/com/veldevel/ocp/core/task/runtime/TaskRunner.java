/*
 * Executes stored task instances on a cached pool of daemon threads, one pool task per start call.
 * execute walks the instance's step rows in the order the repository returns them. It skips
 * successful steps, gives pending ones to Subtask.run and any other to Subtask.retry. After each
 * success it saves the instance context, so a later retry starts from it. executeSubtask marks a
 * step RUNNING before calling it and then SUCCESSFUL or FAILED. It writes a failed record on error
 * and writes an execution log either way. Step classes are looked up by name in the Spring context
 * on every execution.
 */
package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskFailedRecordRepository;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskLogRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskFailedRecordEntity;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstanceOverview;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.SubtaskOperation;
import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskState;

import jakarta.annotation.PreDestroy;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Runs task instances on its own threads. The steps of an instance run in order, each with the context
 * the previous one returned; every execution is recorded in metadb with its state, context and log, and
 * the first failing step fails the instance with its error kept. A retried instance gives its failed
 * step to Subtask.retry and then runs the remaining steps.
 */
@Slf4j
@Component
public class TaskRunner {

    /**
     * Numbers the engine threads task-engine-1, task-engine-2 and so on.
     */
    private final AtomicInteger threadCount = new AtomicInteger();

    /**
     * A cached pool has no thread limit and reuses idle threads. An instance holds its thread
     * until every step has run or one fails. Daemon threads do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "task-engine-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    @Autowired
    private SubtaskInstanceOverviewRepository subtaskRepository;

    @Autowired
    private SubtaskFailedRecordRepository failedRecordRepository;

    @Autowired
    private SubtaskLogRepository subtaskLogRepository;

    /**
     * Starts running the instance, which must be RUNNING in metadb, on an engine thread.
     */
    public void start(Long taskInstanceId) {
        // Any Throwable escaping execute, including one from a metadb write or a missing instance
        // row, fails the instance here so it does not stay RUNNING.
        executor.execute(() -> {
            try {
                execute(taskInstanceId);
            } catch (Throwable e) {
                log.error("task instance {} stopped by an engine error", taskInstanceId, e);
                // The row is read again for its latest context; if the row is gone, finish still
                // gets called with a null context.
                TaskInstanceEntity instance = taskInstanceRepository.findById(taskInstanceId);
                taskInstanceRepository.finish(taskInstanceId, TaskState.FAILED,
                        instance == null ? null : instance.getContext(), describe(e), OffsetDateTime.now());
            }
        });
    }

    private void execute(Long taskInstanceId) {
        TaskInstanceEntity instance = taskInstanceRepository.findById(taskInstanceId);
        // A stored null context is replaced with an empty one. The instance id is put in so that
        // steps can read it.
        Context context = instance.getContext() == null ? new Context() : instance.getContext();
        context.put(ContextKey.TASK_INSTANCE_ID, String.valueOf(taskInstanceId));
        log.info("task instance {} ({}) starts", taskInstanceId, instance.getName());
        // On a retry, the same rows are read again with the states the last run left.
        List<SubtaskInstanceOverview> subtasks = subtaskRepository.findAllByTaskId(taskInstanceId);
        for (SubtaskInstanceOverview subtask : subtasks) {
            // Steps that already succeeded are skipped, so a retry does not repeat them.
            if (subtask.getState() == SubtaskState.SUCCESSFUL) {
                continue;
            }
            // Only PENDING steps are executed fresh; a FAILED step, or one left RUNNING, goes to
            // retry.
            SubtaskOperation operation =
                    subtask.getState() == SubtaskState.PENDING ? SubtaskOperation.EXECUTE : SubtaskOperation.RETRY;
            try {
                context = executeSubtask(subtask, operation, context);
            } catch (Throwable e) {
                // context still holds what the previous step returned, since the failing call
                // never assigned it. The message is prefixed with the step name, e.g. "deploy:
                // timeout".
                taskInstanceRepository.finish(taskInstanceId, TaskState.FAILED, context,
                        subtask.getName() + ": " + describe(e), OffsetDateTime.now());
                log.warn("task instance {} ({}) failed at step {}", taskInstanceId, instance.getName(),
                        subtask.getName());
                // Later steps stay PENDING.
                return;
            }
            // Saved after each success so the stored context is the one a retry resumes with.
            taskInstanceRepository.updateContext(taskInstanceId, context);
        }
        // With no step rows the loop does nothing and the instance succeeds at once.
        taskInstanceRepository.finish(taskInstanceId, TaskState.SUCCESSFUL, context, null, OffsetDateTime.now());
        log.info("task instance {} ({}) succeeded", taskInstanceId, instance.getName());
    }

    /**
     * Runs one execution of a step and returns the context it leaves; a failure is recorded and rethrown.
     */
    private Context executeSubtask(SubtaskInstanceOverview subtask, SubtaskOperation operation, Context context)
            throws Throwable {
        OffsetDateTime startTime = OffsetDateTime.now();
        // runTime counts executions across runs, with null counting as 0. The first run is 1, and
        // a retry after one failure is 2.
        int runTime = (subtask.getRunTime() == null ? 0 : subtask.getRunTime()) + 1;
        // The start time, in epoch milliseconds, is put into the context before the step row is
        // saved, so both the step and the stored context see it.
        context.put(ContextKey.LATEST_EXECUTION_START_TIME, String.valueOf(startTime.toInstant().toEpochMilli()));
        subtask.setState(SubtaskState.RUNNING);
        subtask.setOperation(operation);
        subtask.setRunTime(runTime);
        subtask.setContext(context);
        subtask.setStartTime(startTime);
        // The RUNNING row is written before any step code runs.
        subtaskRepository.start(subtask);

        StringBuilder executionLog = new StringBuilder();
        executionLog.append(startTime).append(" ").append(operation).append(" ").append(subtask.getName())
                .append(" (").append(subtask.getClassName()).append("), run ").append(runTime).append('\n');
        try {
            // Resolved inside the try, so a class that cannot be loaded, or one that is not a
            // Subtask, is recorded as a failure of this step.
            Subtask step = resolve(subtask.getClassName());
            Context result = operation == SubtaskOperation.RETRY ? step.retry(context) : step.run(context);
            // A null result keeps the incoming context.
            Context next = result == null ? context : result;
            subtask.setState(SubtaskState.SUCCESSFUL);
            subtask.setContext(next);
            subtask.setEndTime(OffsetDateTime.now());
            subtaskRepository.finish(subtask);
            executionLog.append(subtask.getEndTime()).append(" succeeded\n");
            return next;
        } catch (Throwable e) {
            subtask.setState(SubtaskState.FAILED);
            subtask.setEndTime(OffsetDateTime.now());
            subtaskRepository.finish(subtask);
            // The first OcpException in the cause chain, outermost first, supplies the code, key
            // and args. Without one, those stay null and only the message is kept.
            OcpException ocpException = findOcpException(e);
            failedRecordRepository.insert(SubtaskFailedRecordEntity.builder()
                    .subtaskId(subtask.getId())
                    .runTime(runTime)
                    .errorCode(ocpException == null ? null : ocpException.getErrorCode().getCode())
                    .key(ocpException == null ? null : ocpException.getErrorCode().getKey())
                    .args(ocpException == null ? null : ocpException.getArgs())
                    .message(describe(e))
                    .createTime(subtask.getEndTime())
                    .build());
            executionLog.append(subtask.getEndTime()).append(" failed\n").append(ExceptionUtils.getStackTrace(e));
            log.warn("step {} of task instance {} failed", subtask.getName(), subtask.getTaskId(), e);
            // Rethrown unchanged so that execute fails the instance.
            throw e;
        } finally {
            // Written on success and failure alike, keyed by step id and run number, after the
            // step's state change is stored.
            subtaskLogRepository.insert(subtask.getId(), runTime, executionLog.toString());
        }
    }

    /**
     * The step bean of the class from the ApplicationContext; a class that is not a bean is created
     * through the context.
     */
    private Subtask resolve(String className) {
        // resolveClassName throws IllegalArgumentException when the class cannot be loaded.
        Class<?> type = ClassUtils.resolveClassName(className, applicationContext.getClassLoader());
        return (Subtask) getOrCreateBean(type);
    }

    private <T> T getOrCreateBean(Class<T> type) {
        // getIfUnique returns the single matching bean, or the primary one. Otherwise createBean
        // builds and autowires a new instance on each call, and the context does not keep it.
        return applicationContext.getBeanProvider(type)
                .getIfUnique(() -> applicationContext.getAutowireCapableBeanFactory().createBean(type));
    }

    private static OcpException findOcpException(Throwable e) {
        // getThrowableList lists the exception first, then its causes in order.
        for (Throwable cause : ExceptionUtils.getThrowableList(e)) {
            if (cause instanceof OcpException) {
                return (OcpException) cause;
            }
        }
        return null;
    }

    private static String describe(Throwable e) {
        String message;
        // getMessage is guarded because a subclass may override it and throw. A null or failing
        // message gives the class name instead, e.g. java.lang.IllegalStateException.
        try {
            message = e.getMessage();
        } catch (RuntimeException messageError) {
            message = null;
        }
        return message == null ? e.getClass().getName() : message;
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts running engine threads and drops queued starts. Instances those
        // threads held are not marked finished here.
        executor.shutdownNow();
    }
}
