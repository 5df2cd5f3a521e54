/*
 * Re-runs a failed physical tenant restore when the OCP subtask that waits for restore success is
 * being retried. `retry` identifies the current retry execution and the failure record of the run
 * before it. `retryAttempt` then follows the chain of restore jobs on the target cluster, keyed by
 * their description JSON, to the latest attempt. If that attempt has not failed, it only waits for
 * it. Otherwise, once the previous run's failure is confirmed safe and the original resources are
 * still free, it submits one new attempt and polls it. Errors are split into uncertain,
 * resource-not-ready and task-failed codes, and later runs read these from failure records to
 * decide whether resubmitting is allowed.
 */
package com.veldevel.ocp.backup.internal.operation;

import com.veldevel.backup.core.enums.PhysicalRestoreTaskStatus;
import com.veldevel.backup.core.enums.RestoreObjectType;
import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.ocp.backup.internal.task.schedule.WaitRestoreSuccessTask;
import com.veldevel.ocp.backup.internal.utils.BackupContextUtils;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskFailedRecordRepository;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskFailedRecordEntity;
import com.veldevel.ocp.core.metadb.repo.task.model.SubtaskInstanceOverview;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.SubtaskOperation;
import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.model.UnitConfig;
import com.veldevel.ocp.obsdk.operator.resource.model.ObResourcePool;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhysicalRestoreRetryService {

    @Autowired
    private SystemPhysicalBackupObOpsService systemPhysicalBackupObOpsService;

    @Autowired
    private PhysicalBackupTaskService physicalBackupTaskService;

    @Autowired
    private BackupContextUtils backupContextUtils;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    /**
     * Source of subtask rows; `currentExecution` uses it to locate the single running retry
     * execution of this task.
     */
    @Autowired
    private SubtaskInstanceOverviewRepository subtaskRepository;

    /**
     * Holds the failure records of earlier runs; these carry the error code, key and args that
     * decide whether a new submission is allowed.
     */
    @Autowired
    private SubtaskFailedRecordRepository failedRecordRepository;

    public static boolean supports(Context context, RestoreTenantInfo restoreTenantInfo) {
        String obVersion = context.get(ContextKey.OB_VERSION);
        return restoreTenantInfo != null
                && restoreTenantInfo.getTriggerType() == QueryRestoreTaskParam.RestoreTaskTriggerType.NORMAL
                && restoreTenantInfo.getRestoreObjectType() == RestoreObjectType.TENANT
                && StringUtils.isNotBlank(obVersion)
                && !ObSdkUtils.versionBefore(obVersion, "4.0.0.0");
    }

    /**
     * Only failure records from the immediately preceding run count; for example, current runTime
     * 3 selects records with runTime 2. Exactly one match becomes `ambiguous`; zero or several
     * leave it null, which later blocks any new submission.
     */
    public Context retry(Context context, RestoreTenantInfo restoreTenantInfo, int timeoutSeconds) {
        SubtaskInstanceOverview current = currentExecution(context);
        List<SubtaskFailedRecordEntity> records = failedRecordRepository.findAllBySubtaskId(current.getId())
                .stream().filter(record -> Objects.equals(record.getRunTime(), current.getRunTime() - 1))
                .collect(Collectors.toList());
        SubtaskFailedRecordEntity ambiguous = records.size() == 1 ? records.get(0) : null;
        try {
            return retryAttempt(context, restoreTenantInfo, timeoutSeconds, ambiguous);
        } catch (OcpException e) {
            // An uncertain error built by `uncertain` has only its reason as an argument. If the
            // previous run had recorded a pending attempt description, that description is
            // re-attached as the second argument, so the next run can still recognise the attempt.
            String pendingIdentity = uncertainAttempt(ambiguous);
            if (e.getErrorCode() == ErrorCodes.BACKUP_RESTORE_RETRY_UNCERTAIN && e.getArgs().length == 1
                    && pendingIdentity != null) {
                throw new UnexpectedException(e, ErrorCodes.BACKUP_RESTORE_RETRY_UNCERTAIN,
                        e.getArgs()[0], pendingIdentity);
            }
            throw e;
        }
    }

    private Context retryAttempt(Context context, RestoreTenantInfo restoreTenantInfo,
            int timeoutSeconds, SubtaskFailedRecordEntity ambiguous) {
        Long targetClusterId = Long.valueOf(context.get("restoreClusterId"));
        Map<String, Object> restoreDescription;
        try {
            // Copied into a mutable map so `retryFromJobId` can be put in and re-serialised; a
            // null or unparsable description is reported as uncertain.
            restoreDescription = new LinkedHashMap<>(
                    JsonUtils.fromJson(restoreTenantInfo.getDescription(), Map.class));
        } catch (Exception e) {
            throw uncertain("original restore description is missing or invalid");
        }
        // The stored restore job id, compared as a string, must equal `restore_job_id` in the
        // context; otherwise the description cannot be trusted as this task's identity.
        if (restoreDescription.get("restoreJobId") == null
                || StringUtils.isBlank(restoreTenantInfo.getRestoreTenantName())
                || !Objects.equals(String.valueOf(restoreDescription.get("restoreJobId")), context.get("restore_job_id"))) {
            throw uncertain("original restore identity does not match the task context");
        }
        String initialDescription = restoreTenantInfo.getDescription();
        // The description string is the identity used to find a restore job, so the original
        // attempt is looked up by its unchanged description.
        RestoreHistoryTask history = findAttempt(targetClusterId,
                restoreTenantInfo.getRestoreTenantName(), initialDescription);
        String expectedDescription = initialDescription;
        Set<Long> seenJobIds = new HashSet<>();
        // Follow the chain of retried restore jobs until the latest attempt is reached.
        while (history != null && PhysicalRestoreTaskStatus.fromValue(history.getStatus()).isFailed()) {
            // A null id, or an id seen before, would make the chain unreadable or endless.
            if (history.getId() == null || !seenJobIds.add(history.getId())) {
                throw uncertain("invalid or cyclic restore job identity");
            }
            restoreDescription.put("retryFromJobId", history.getId());
            String retryDescription = JsonUtils.toJsonString(restoreDescription);
            RestoreHistoryTask recreated = findAttempt(targetClusterId,
                    restoreTenantInfo.getRestoreTenantName(), retryDescription);
            if (recreated != null) {
                history = recreated;
                expectedDescription = retryDescription;
                continue;
            }

            // No successor exists, so a new job would be submitted; this is allowed only if the
            // previous run ended in a recorded safe failure.
            SubtaskInstanceOverview expectedExecution = checkPreviousExecution(
                    context, ambiguous, expectedDescription);
            checkResources(targetClusterId, restoreTenantInfo);
            // Captured before the re-read below so that a runTime change between the two reads
            // aborts the submission.
            int runTime = expectedExecution.getRunTime();
            // Make sure this execution is still the active one right before submitting.
            SubtaskInstanceOverview latest = currentExecution(context);
            if (!Objects.equals(expectedExecution.getId(), latest.getId())
                    || runTime != latest.getRunTime() || Thread.currentThread().isInterrupted()) {
                throw uncertain("restore retry execution changed before submission");
            }
            Runnable retryAction;
            try {
                // The restore info is rebuilt from the context and given the retry description, so
                // the new job can later be found through `retryFromJobId`.
                RestoreTenantInfo nextInfo = BackupContextUtils.getPhysicalRestoreTenantInfo(context);
                if (nextInfo.getBackupStorage() == null) {
                    throw resourceNotReady("original restore storage snapshot is missing");
                }
                nextInfo.setDescription(retryDescription);
                retryAction = physicalBackupTaskService.prepareRestore(
                        backupContextUtils.convertToOcpBackupObject(context), nextInfo);
            } catch (Exception e) {
                // Anything failing here happens before submission, so it maps to
                // resource-not-ready, which `isSafeFailure` accepts and which lets a later run
                // submit again.
                throw new UnexpectedException(e, ErrorCodes.BACKUP_RESTORE_RETRY_RESOURCE_NOT_READY,
                        "restore preparation failed before submission");
            }
            try {
                retryAction.run();
            } catch (Exception e) {
                // Once `run` has started, the job may or may not exist. The retry description is
                // kept as the second argument so that a later `uncertainAttempt` returns it.
                throw new UnexpectedException(e, ErrorCodes.BACKUP_RESTORE_RETRY_UNCERTAIN,
                        "restore submission result is unknown; reconcile the submitted attempt before retrying",
                        retryDescription);
            }
            awaitAttempt(targetClusterId, restoreTenantInfo.getRestoreTenantName(),
                    retryDescription, timeoutSeconds);
            return context;
        }

        // `history` can only be null here if the original attempt was never found, because
        // successors replace it only when they are non-null.
        if (history == null) {
            throw uncertain("original restore task was not found");
        }
        // The latest attempt has not failed, so this run only waits for it under the description
        // it was found by.
        awaitAttempt(targetClusterId, restoreTenantInfo.getRestoreTenantName(),
                expectedDescription, timeoutSeconds);
        return context;
    }

    /**
     * Lists the restore jobs for the tenant name with this exact description. An empty result
     * means no such attempt, and more than one or a null list is ambiguous. Query exceptions
     * become uncertain rather than being read as absence.
     */
    private RestoreHistoryTask findAttempt(Long clusterId, String restoredTenantName,
            String description) {
        List<RestoreHistoryTask> tasks;
        try {
            ObRestoreTaskQueryParam param = ObRestoreTaskQueryParam.builder()
                    .restoreTenantName(restoredTenantName).build();
            param.setDescription(description);
            tasks = systemPhysicalBackupObOpsService.listClusterRestoreTasks(clusterId, param);
        } catch (Exception e) {
            throw new UnexpectedException(e, ErrorCodes.BACKUP_RESTORE_RETRY_UNCERTAIN,
                    "restore task query failed");
        }
        if (tasks == null || tasks.size() > 1) {
            throw uncertain("restore task query returned an ambiguous result");
        }
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /**
     * Polls the attempt until it finishes or the helper gives up. A missing job keeps the poll
     * going and a failed job stops it with task-failed. That code is rethrown unchanged so the
     * failure record marks a confirmed failure. Every other exception becomes uncertain with the
     * description attached for the next run.
     */
    private void awaitAttempt(Long clusterId, String restoredTenantName,
            String description, int timeoutSeconds) {
        try {
            Retry.executeUntilWithTimeout(() -> {
                RestoreHistoryTask task = findAttempt(clusterId, restoredTenantName, description);
                if (task == null) {
                    return false;
                }
                PhysicalRestoreTaskStatus status = PhysicalRestoreTaskStatus.fromValue(task.getStatus());
                if (status.isFailed()) {
                    throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_TASK_FAILED);
                }
                return status.isFinished();
            }, finished -> finished, 30, Duration.ofSeconds(timeoutSeconds));
        } catch (Exception e) {
            if (e instanceof OcpException
                    && ((OcpException) e).getErrorCode() == ErrorCodes.BACKUP_RESTORE_TASK_FAILED) {
                throw (OcpException) e;
            }
            throw new UnexpectedException(e, ErrorCodes.BACKUP_RESTORE_RETRY_UNCERTAIN,
                    "restore wait result is unknown; reconcile the submitted attempt before retrying",
                    description);
        }
    }

    /**
     * Selects this task's `WaitRestoreSuccessTask` subtask that is RUNNING with operation RETRY
     * and whose context start time equals the current one. Exactly one must match and its runTime
     * must be at least 2, since a first run has no previous run to inspect.
     */
    private SubtaskInstanceOverview currentExecution(Context context) {
        String taskId = context.get(ContextKey.TASK_INSTANCE_ID);
        String latestStart = context.get(ContextKey.LATEST_EXECUTION_START_TIME);
        if (StringUtils.isBlank(taskId) || StringUtils.isBlank(latestStart)) {
            throw uncertain("OCP restore retry execution identity is missing");
        }
        List<SubtaskInstanceOverview> candidates = subtaskRepository
                .findAllByTaskIdIn(Collections.singleton(Long.valueOf(taskId)))
                .stream()
                .filter(subtask -> WaitRestoreSuccessTask.class.getName().equals(subtask.getClassName())
                        && subtask.getState() == SubtaskState.RUNNING
                        && subtask.getOperation() == SubtaskOperation.RETRY
                        && subtask.getContext() != null
                        && latestStart.equals(subtask.getContext().get(ContextKey.LATEST_EXECUTION_START_TIME)))
                .collect(Collectors.toList());
        if (candidates.size() != 1 || candidates.get(0).getRunTime() == null
                || candidates.get(0).getRunTime() < 2) {
            throw uncertain("OCP restore retry execution is missing, stale or ambiguous");
        }
        return candidates.get(0);
    }

    /**
     * Confirms that the previous run failed safely before a submission.
     */
    private SubtaskInstanceOverview checkPreviousExecution(Context context,
            SubtaskFailedRecordEntity ambiguous, String expectedDescription) {
        SubtaskInstanceOverview current = currentExecution(context);
        if (ambiguous == null || !Objects.equals(ambiguous.getRunTime(), current.getRunTime() - 1)) {
            throw uncertain("previous execution failure record is missing or ambiguous");
        }
        // An unsafe record is still accepted in one case. If the previous run was uncertain about
        // the very attempt now known to have failed, it is reported as task-failed. For example:
        // run 2 submits description D2 and its wait times out as uncertain with D2. Run 3 then
        // sees D2's job failed with no successor and throws task-failed. Run 4 finds a safe record
        // and submits the next attempt.
        if (!isSafeFailure(ambiguous)) {
            if (expectedDescription.equals(uncertainAttempt(ambiguous))) {
                throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_TASK_FAILED);
            }
            throw uncertain("previous execution did not record a confirmed failure before submission");
        }
        return current;
    }

    /**
     * Returns the pending description only from a record whose code and key are both uncertain and
     * whose second of exactly two args is a non-blank string; otherwise null.
     */
    private String uncertainAttempt(SubtaskFailedRecordEntity record) {
        if (record == null
                || !ErrorCodes.BACKUP_RESTORE_RETRY_UNCERTAIN.getCode().equals(record.getErrorCode())
                || !ErrorCodes.BACKUP_RESTORE_RETRY_UNCERTAIN.getKey().equals(record.getKey())
                || record.getArgs() == null || record.getArgs().length != 2
                || !(record.getArgs()[1] instanceof String)
                || StringUtils.isBlank((String) record.getArgs()[1])) {
            return null;
        }
        return (String) record.getArgs()[1];
    }

    /**
     * A failure counts as safe when both its code and key match task-failed or resource-not-ready,
     * since both are raised only when no submission is outstanding.
     */
    private boolean isSafeFailure(SubtaskFailedRecordEntity record) {
        return (ErrorCodes.BACKUP_RESTORE_TASK_FAILED.getCode().equals(record.getErrorCode())
                        && ErrorCodes.BACKUP_RESTORE_TASK_FAILED.getKey().equals(record.getKey())
                || ErrorCodes.BACKUP_RESTORE_RETRY_RESOURCE_NOT_READY.getCode().equals(record.getErrorCode())
                        && ErrorCodes.BACKUP_RESTORE_RETRY_RESOURCE_NOT_READY.getKey().equals(record.getKey()));
    }

    /**
     * Requires that no tenant with the target name exists and that every snapshot pool still
     * matches exactly one live pool by id and name.
     */
    private void checkResources(Long clusterId, RestoreTenantInfo restoreTenantInfo) {
        List<ObTenant> tenants = userObOperatorFactory.createTenantOperator(clusterId).listTenant();
        if (tenants == null) {
            throw uncertain("target tenant query returned no result");
        }
        if (tenants.stream().anyMatch(tenant -> restoreTenantInfo.getRestoreTenantName()
                .equals(tenant.getTenantName()))) {
            throw resourceNotReady("target tenant still exists; automatic deletion is not supported");
        }
        if (CollectionUtils.isEmpty(restoreTenantInfo.getResourcePoolList())) {
            throw resourceNotReady("original resource pool snapshot is missing");
        }
        List<ObResourcePool> resourcePools = userObOperatorFactory.createResourceOperator(clusterId)
                .listResourcePool();
        if (resourcePools == null) {
            throw uncertain("resource pool query returned no result");
        }
        for (ResourcePool expected : restoreTenantInfo.getResourcePoolList()) {
            List<ObResourcePool> matches = resourcePools.stream()
                    .filter(pool -> expected.getId() != null
                            && expected.getId().equals(pool.getResourcePoolId())
                            && Objects.equals(expected.getName(), pool.getName()))
                    .collect(Collectors.toList());
            if (matches.size() != 1) {
                throw resourceNotReady("original resource pool is missing or changed");
            }
            ObResourcePool actual = matches.get(0);
            // A matched pool must have tenant id 0 or -1, the same unit count, and the same zone
            // set, with order and duplicates ignored. Its unit config must also give the same JSON
            // after conversion; otherwise it is treated as occupied or changed.
            if ((!Long.valueOf(0L).equals(actual.getTenantId())
                    && !Long.valueOf(-1L).equals(actual.getTenantId()))
                    || !Objects.equals(expected.getUnitCount(), actual.getUnitCount())
                    || expected.getZoneList() == null
                    || !new HashSet<>(expected.getZoneList()).equals(new HashSet<>(actual.getZoneList()))
                    || expected.getUnitConfig() == null
                    || actual.getObUnitConfig() == null
                    || !JsonUtils.toJsonString(expected.getUnitConfig()).equals(JsonUtils.toJsonString(
                            UnitConfig.fromObUnitConfig(actual.getObUnitConfig())))) {
                throw resourceNotReady("original resource pool is occupied or its specification changed");
            }
        }
    }

    /**
     * Uncertain errors carry only the reason; as long as the previous run failed with one,
     * `isSafeFailure` rejects it and no new job is submitted.
     */
    private UnexpectedException uncertain(String reason) {
        return new UnexpectedException(ErrorCodes.BACKUP_RESTORE_RETRY_UNCERTAIN, reason);
    }

    /**
     * Resource-not-ready errors are treated as safe failures, so the next retry run may attempt
     * submission again.
     */
    private UnexpectedException resourceNotReady(String reason) {
        return new UnexpectedException(ErrorCodes.BACKUP_RESTORE_RETRY_RESOURCE_NOT_READY, reason);
    }
}
