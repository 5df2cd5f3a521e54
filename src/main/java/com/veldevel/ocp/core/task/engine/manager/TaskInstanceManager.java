/*
 * Turns a Template into a stored task instance, hands it to TaskRunner, and reads instances back
 * or restarts failed ones. submit writes the instance row as RUNNING and one PENDING step row per
 * template node inside a new transaction. It starts the runner only after that transaction has
 * committed, so the engine thread finds every row. A failed instance is reset through the
 * repository's restartFailed before the runner is started again. The runner then skips successful
 * steps and retries the failed one.
 */
package com.veldevel.ocp.core.task.engine.manager;

import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstanceOverview;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.TaskRunner;
import com.veldevel.ocp.core.task.runtime.Template;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Creates task instances from templates, stores them with their steps in metadb and starts them on the
 * engine; reads them back and retries failed ones.
 */
@Slf4j
@Service
public class TaskInstanceManager {

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    @Autowired
    private SubtaskInstanceOverviewRepository subtaskRepository;

    @Autowired
    private TaskRunner taskRunner;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Runs the template once with the given context, as a MANUAL instance.
     */
    public TaskInstance submitManualTask(Template template, Context context) {
        // No definition and no creator are recorded for a manual run.
        return submit(template, context, TaskType.MANUAL, null, null);
    }

    /**
     * Runs the template once with the given context; taskDefinitionId and creatorId may be null.
     */
    public TaskInstance submit(Template template, Context context, TaskType type, Long taskDefinitionId,
            Long creatorId) {
        Validate.notNull(template, "template must not be null");
        // A new Context is built from the caller's parameters, so the caller's own Context object
        // is not the one that is stored and run. A null context passes null parameters.
        Context instanceContext = new Context(context == null ? null : context.getParameters());
        // Committed on its own before the engine thread reads it, even inside a caller's transaction.
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        // execute returns the inserted entity after the new transaction commits. If any insert
        // throws, nothing is committed and the runner is never started.
        TaskInstanceEntity entity = transactionTemplate.execute(status -> {
            // Cluster, tenant and host ids are read from the context only when they are plain
            // digit strings.
            TaskInstanceEntity inserted = taskInstanceRepository.insert(TaskInstanceEntity.builder()
                    .name(template.getName())
                    .taskDefinitionId(taskDefinitionId)
                    .type(type)
                    .status(TaskState.RUNNING)
                    .context(instanceContext)
                    .clusterId(parseId(instanceContext, ContextKey.CLUSTER_ID))
                    .tenantId(parseId(instanceContext, ContextKey.TENANT_ID))
                    .hostId(parseId(instanceContext, ContextKey.HOST_ID))
                    .creatorId(creatorId)
                    .startTime(OffsetDateTime.now())
                    .build());
            // seq records each node's position in the template's list. The stored class name is
            // what TaskRunner later resolves back into a step object; the Subtask object itself is
            // not kept.
            List<Node> nodes = template.getNodes();
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                // PENDING makes the runner give the step to run rather than retry. runTime 0 makes
                // its first execution run 1.
                subtaskRepository.insert(SubtaskInstanceOverview.builder()
                        .taskId(inserted.getId())
                        .seq(i)
                        .name(node.getName())
                        .className(node.getSubtask().getClass().getName())
                        .state(SubtaskState.PENDING)
                        .runTime(0)
                        .build());
            }
            return inserted;
        });
        log.info("task instance {} ({}) submitted with {} steps", entity.getId(), entity.getName(),
                template.getNodes().size());
        // start only queues the run on an engine thread and returns at once.
        taskRunner.start(entity.getId());
        // The model is built from the inserted entity, so it shows RUNNING whatever the engine has
        // done since.
        return toModel(entity);
    }

    public TaskInstance getTaskInstance(Long taskInstanceId) {
        TaskInstanceEntity entity = taskInstanceRepository.findById(taskInstanceId);
        // A missing instance throws NullPointerException naming the id.
        Validate.notNull(entity, "task instance %s not found", taskInstanceId);
        return toModel(entity);
    }

    /**
     * Runs a FAILED instance again from its failed step, which is given to Subtask.retry.
     */
    public TaskInstance retryTask(Long taskInstanceId) {
        // When restartFailed returns false, Validate throws IllegalArgumentException with the
        // not-FAILED message and no run is started.
        Validate.isTrue(taskInstanceRepository.restartFailed(taskInstanceId),
                "task instance %s is not in FAILED state", taskInstanceId);
        taskRunner.start(taskInstanceId);
        // The row is read back right after start, so the result may not yet show the engine's
        // progress.
        return getTaskInstance(taskInstanceId);
    }

    private static Long parseId(Context context, ContextKey key) {
        String value = context.get(key);
        // isNumeric is false for null, empty, signed or decimal text. For example, "42" gives 42,
        // while "-1" and "" give null.
        return StringUtils.isNumeric(value) ? Long.valueOf(value) : null;
    }

    /**
     * Copies the instance row field by field; the step rows are not part of the model.
     */
    private static TaskInstance toModel(TaskInstanceEntity entity) {
        return TaskInstance.builder()
                .id(entity.getId())
                .name(entity.getName())
                .taskDefinitionId(entity.getTaskDefinitionId())
                .type(entity.getType())
                .status(entity.getStatus())
                .context(entity.getContext())
                .clusterId(entity.getClusterId())
                .tenantId(entity.getTenantId())
                .hostId(entity.getHostId())
                .creatorId(entity.getCreatorId())
                .errorMessage(entity.getErrorMessage())
                .startTime(entity.getStartTime())
                .finishTime(entity.getFinishTime())
                .build();
    }
}
