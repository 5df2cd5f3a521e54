package com.veldevel.ocp.backup.internal.task.template;

import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.schedule.TaskDefinitionScheduler;

import java.sql.Timestamp;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A schedule definition made due and fired through the task engine's scheduler, and the removal of the task rows
 * its runs leave for a cluster, as the schedule tests use them.
 */
final class ScheduledRuns {

    private ScheduledRuns() {}

    /**
     * Fires the definition and waits, at most 30 seconds, for its instance to end.
     */
    static TaskInstance fireAndAwait(JdbcTemplate jdbcTemplate, TaskDefinitionScheduler taskDefinitionScheduler,
            TaskInstanceManager taskInstanceManager, long definitionId) throws InterruptedException {
        jdbcTemplate.update("UPDATE ocp_task_definition SET next_run_time = ? WHERE id = ?",
                new Timestamp(System.currentTimeMillis() - 60_000), definitionId);
        taskDefinitionScheduler.fireDueDefinitions();
        // The scheduler's own poll may have fired it first: either way one instance runs.
        TaskInstance instance = null;
        long deadline = System.currentTimeMillis() + 30_000;
        while ((instance == null || !instance.getStatus().isTerminateState())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            instance = jdbcTemplate.queryForList("SELECT id FROM ocp_task_instance WHERE task_definition_id = ?",
                    Long.class, definitionId).stream().findFirst().map(taskInstanceManager::getTaskInstance)
                    .orElse(null);
        }
        return instance;
    }

    static void deleteTasksOfCluster(JdbcTemplate jdbcTemplate, long clusterId) {
        for (String table : new String[] {"ocp_subtask_log", "ocp_subtask_failed_record"}) {
            jdbcTemplate.update("DELETE FROM " + table + " WHERE subtask_id IN (SELECT s.id FROM"
                    + " ocp_subtask_instance s JOIN ocp_task_instance i ON s.task_id = i.id"
                    + " WHERE i.cluster_id = ?)", clusterId);
        }
        jdbcTemplate.update("DELETE i, s FROM ocp_task_instance i LEFT JOIN ocp_subtask_instance s"
                + " ON s.task_id = i.id WHERE i.cluster_id = ?", clusterId);
    }
}
