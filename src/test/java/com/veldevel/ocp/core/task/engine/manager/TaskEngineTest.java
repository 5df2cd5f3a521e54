/*
 * Drives TaskInstanceManager, TaskDefinitionManager and TaskDefinitionScheduler against the metadb
 * with templates built from the nested TestStep subclasses, then polls each instance until it ends
 * and reads back its status, error, context and subtask states. Every instance id reaches
 * instanceIds, through awaitEnd or the cron test's query, so the cleanup after each test can
 * delete its rows. The three string constants are the context keys the steps pass values through:
 * the test sets SEED, PutStep writes HANDOVER, ReadStep copies it to RECEIVED.
 */
package com.veldevel.ocp.core.task.engine.manager;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.backup.internal.task.template.BackupScheduleCleanLogTemplateFactory;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstanceOverview;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionGroup;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.model.CreateTaskRequest;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.TaskDefinitionScheduler;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The task engine as BackupOcpTaskManager uses it: manual instances run their steps in order over one
 * context, a failing step fails its instance with the error kept, and a due cron definition fires.
 */
@SpringBootTest
class TaskEngineTest {

    private static final String SEED = "test.seed";
    private static final String HANDOVER = "test.handover";
    private static final String RECEIVED = "test.received";

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private TaskDefinitionManager taskDefinitionManager;

    @Autowired
    private TaskDefinitionScheduler taskDefinitionScheduler;

    @Autowired
    private TaskService taskService;

    @Autowired
    private SubtaskInstanceOverviewRepository subtaskRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Ids of every instance a test started, without duplicates, read by the cleanup after each
     * test.
     */
    private final List<Long> instanceIds = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        for (Long id : instanceIds) {
            // Log and failed-record rows are found through a sub-select on ocp_subtask_instance,
            // so they must be deleted while those subtask rows still exist; subtasks go next, the
            // task row last.
            for (String table : new String[] {"ocp_subtask_log", "ocp_subtask_failed_record"}) {
                jdbcTemplate.update("DELETE FROM " + table + " WHERE subtask_id IN "
                        + "(SELECT id FROM ocp_subtask_instance WHERE task_id = ?)", id);
            }
            jdbcTemplate.update("DELETE FROM ocp_subtask_instance WHERE task_id = ?", id);
            jdbcTemplate.update("DELETE FROM ocp_task_instance WHERE id = ?", id);
        }
    }

    @Test
    void secondStepReadsWhatFirstStepPutAndInstanceSucceeds() {
        // A random name keeps instances of different runs apart when they are listed by name.
        Template template = new TemplateBuilder().name("handover " + UUID.randomUUID())
                .andThen(new PutStep()).andThen(new ReadStep()).build();
        Context context = new Context();
        context.put(SEED, "seed");

        // awaitEnd adds the id to instanceIds, so the instance is cleaned up even if an assertion
        // below fails.
        TaskInstance done = awaitEnd(taskInstanceManager.submitManualTask(template, context).getId());

        assertThat(done.getStatus()).isEqualTo(TaskState.SUCCESSFUL);
        assertThat(done.getErrorMessage()).isNull();
        // "seed" becomes "seed-put" in PutStep and ReadStep copies it to RECEIVED; seeing it in
        // the final context shows both steps ran in order over one context.
        assertThat(done.getContext().get(RECEIVED)).isEqualTo("seed-put");
        assertThat(states(done.getId())).containsExactly(SubtaskState.SUCCESSFUL, SubtaskState.SUCCESSFUL);
    }

    @Test
    void failingStepFailsInstanceWithErrorKeptAndLaterStepsNotRun() {
        String name = "failing " + UUID.randomUUID();
        Template template = new TemplateBuilder().name(name)
                .andThen(new FailingStep()).andThen(new ReadStep()).build();

        TaskInstance done = awaitEnd(taskInstanceManager.submitManualTask(template, new Context()).getId());

        assertThat(done.getStatus()).isEqualTo(TaskState.FAILED);
        assertThat(done.getErrorMessage()).contains("step failed on purpose");
        // The first step failed, so the second never left PENDING.
        assertThat(states(done.getId())).containsExactly(SubtaskState.FAILED, SubtaskState.PENDING);
        // A query by this unique name, FAILED status and MANUAL type must return exactly this
        // instance.
        List<BasicTaskInstance> listed = taskService.listBasicTaskInstances(TaskInstanceQueryParam.builder()
                .name(name).status(TaskState.FAILED.getValue()).type(TaskType.MANUAL).build(), Pageable.unpaged())
                .getContent();
        assertThat(listed).extracting(BasicTaskInstance::getId).containsExactly(done.getId());
    }

    @Test
    void dueCronDefinitionFiresAnInstance() throws Exception {
        // "* * * * * *" uses six fields and is due every second; the definition runs the clean-log
        // template from the backup module.
        TaskDefinition definition = taskDefinitionManager.createTask(CreateTaskRequest.builder()
                .name("due definition " + UUID.randomUUID())
                .creatorId(200L)
                .groupId(TaskDefinitionGroup.SYS_TRIGGERED.getGroupId())
                .scheduleType(ScheduleType.SCHEDULE)
                .scheduleRule("* * * * * *")
                .templateName(BackupScheduleCleanLogTemplateFactory.NAME)
                .arguments(new Argument())
                .build());
        List<Long> fired;
        try {
            assertThat(definition.getNextRunTime()).isNotNull();
            // Sleeps until 50 ms past the next run time so fireDueDefinitions finds the definition
            // due; Math.max keeps the sleep from going negative when that time has already passed.
            Thread.sleep(Math.max(0, definition.getNextRunTime().getTime() - System.currentTimeMillis() + 50));
            taskDefinitionScheduler.fireDueDefinitions();
        } finally {
            // Runs even when the steps above fail: the definition is deleted so it fires no more,
            // then every instance it fired is recorded and awaited so the cleanup can delete its
            // rows.
            taskDefinitionManager.deleteTask(definition.getId());
            fired = jdbcTemplate.queryForList("SELECT id FROM ocp_task_instance WHERE task_definition_id = ?",
                    Long.class, definition.getId());
            instanceIds.addAll(fired);
            fired.forEach(this::awaitEnd);
        }

        assertThat(fired).isNotEmpty();
        TaskInstance instance = taskInstanceManager.getTaskInstance(fired.get(0));
        // The fired instance is typed SCHEDULED and named after the clean-log template.
        assertThat(instance.getType()).isEqualTo(TaskType.SCHEDULED);
        assertThat(instance.getName()).isEqualTo("Clean expired log files");
    }

    /**
     * Polls every 50 ms for up to 10 seconds; an interrupt restores the flag and stops polling,
     * and the final assertion fails with the instance id if it has not ended. The contains check
     * keeps ids the cron test already added from being listed twice.
     */
    private TaskInstance awaitEnd(Long id) {
        if (!instanceIds.contains(id)) {
            instanceIds.add(id);
        }
        long deadline = System.currentTimeMillis() + 10_000;
        TaskInstance instance = taskInstanceManager.getTaskInstance(id);
        while (!instance.getStatus().isTerminateState() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            instance = taskInstanceManager.getTaskInstance(id);
        }
        assertThat(instance.getStatus().isTerminateState()).as("instance %s ended in time", id).isTrue();
        return instance;
    }

    /**
     * The assertions compare these states in the order findAllByTaskId returns them.
     */
    private List<SubtaskState> states(Long taskId) {
        return subtaskRepository.findAllByTaskId(taskId).stream().map(SubtaskInstanceOverview::getState)
                .collect(Collectors.toList());
    }

    /**
     * Puts a value derived from the seed for the next step.
     */
    public static class PutStep extends TestStep {
        @Override
        public Context run(Context context) {
            // Without a SEED entry the string concatenation yields "null-put" rather than failing.
            context.put(HANDOVER, context.get(SEED) + "-put");
            return context;
        }
    }

    /**
     * Reads the previous step's value; fails when it is missing.
     */
    public static class ReadStep extends TestStep {
        @Override
        public Context run(Context context) {
            String value = context.get(HANDOVER);
            if (value == null) {
                // This is what the test would see if the engine did not hand the first step's
                // context on.
                throw new IllegalStateException("no handed-over value");
            }
            context.put(RECEIVED, value);
            return context;
        }
    }

    /**
     * Always throws, so the engine's failure path and its kept error message can be checked.
     */
    public static class FailingStep extends TestStep {
        @Override
        public Context run(Context context) {
            throw new IllegalStateException("step failed on purpose");
        }
    }

    /**
     * Shared step behaviour: the name is the simple class name, the default timeout is 10,
     * rollback hands back the context unchanged and cancel does nothing.
     */
    abstract static class TestStep implements Subtask {
        @Override
        public String getName() {
            return getClass().getSimpleName();
        }

        @Override
        public int getDefaultTimeout() {
            return 10;
        }

        @Override
        public Context rollback(Context context) {
            return context;
        }

        @Override
        public void cancel() {
        }
    }
}
