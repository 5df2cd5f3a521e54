/*
 * After a backup, puts each tenant's log backup back into the state noted in the context's
 * logBackupRecordList. run matches each record to the cluster's live log backup task by tenant id.
 * Using the tenant's backup strategy, or the cluster-level one stored under key 0L, it decides
 * whether to suspend the task, stop it or leave it running. It rewrites the record status in
 * memory to the state it expects. Then it polls the live tasks until each one that has a record
 * reports the expected status, or until getTimeout() seconds pass. The changed records are only
 * used for that comparison; the context is returned as it came in.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.ocp.backup.internal.enums.BackupTaskTriggerType;
import com.veldevel.ocp.backup.internal.obsdk.model.LogBackupInnerWrapperTask;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.backup.internal.operation.SystemPhysicalBackupObOpsService;
import com.veldevel.ocp.backup.internal.operation.model.LogBackupRecord;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.model.LogBackupTask;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class StopLogBackupTask implements Subtask {

    @Override
    public String getName() {
        return "Stop log backup if necessary";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context context) {
        BackupTaskTriggerType backupTaskTriggerType = BackupTaskTriggerType
            .fromName(context.get("triggerType"));
        // A BACKUP_NOW run that asked to keep logs running is left alone; a missing
        // keepLogRunningAfterBackup parses as false, so the stop logic runs.
        if (backupTaskTriggerType == BackupTaskTriggerType.BACKUP_NOW && Boolean.parseBoolean(
                context.get("keepLogRunningAfterBackup"))) {
            log.info("stop log backup task skipped!");
            return context;
        }
        List<LogBackupRecord> logBackupRecordList = JsonUtils
            .fromJsonList(context.get("logBackupRecordList"), LogBackupRecord.class);

        // A missing or empty record list means there is nothing to restore.
        if (CollectionUtils.isEmpty(logBackupRecordList)) {
            log.info("stop log backup task skipped!");
            return context;
        }

        BackupStrategyServiceImpl backupStrategyService =
            BeanUtils.getBean(BackupStrategyServiceImpl.class);
        SystemPhysicalBackupObOpsService opsService =
            BeanUtils.getBean(SystemPhysicalBackupObOpsService.class);
        PhysicalBackupOpsServiceFactory opsServiceFactory =
            BeanUtils.getBean(PhysicalBackupOpsServiceFactory.class);

        Long clusterId = context.getLong(ContextKey.CLUSTER_ID);
        List<OcpBackupStrategy> backupStrategyList = backupStrategyService
                .getStrategyList(clusterId);
        // Same keying as in the TDE task: a null tenant id maps to 0L, the cluster-level strategy,
        // and duplicate keys make toMap throw.
        Map<Long, OcpBackupStrategy> backupStrategyMap = backupStrategyList.stream()
                .collect(Collectors.toMap(
                        t -> Optional.ofNullable(t.getTenantId()).orElse(0L),
                        Function.identity()));

        // Records are keyed by OCP tenant id, with 0L standing for a cluster-wide record; two
        // records with the same tenant id make toMap throw.
        Map<Long, LogBackupRecord> logBackupRecordMap = logBackupRecordList.stream()
                .collect(Collectors.toMap(LogBackupRecord::getTenantId, Function.identity()));
        // Live tasks use the same tenant id key as the records, so the lookup below can pair each
        // record with its task.
        Map<Long, LogBackupInnerWrapperTask> logBackupTaskMap =
                opsService.listClusterLogBackupTasks(clusterId, ObLogBackupTaskQueryParam.builder().build())
                        .stream()
                        .collect(Collectors.toMap(LogBackupTask::getTenantId, Function.identity()));

        for (Map.Entry<Long, LogBackupRecord> entry : logBackupRecordMap.entrySet()) {
            Long tenantId = entry.getKey();
            LogBackupRecord record = entry.getValue();
            Long obTenantId = record.getObTenantId();
            String tenantName = record.getTenantName();

            // A record with no live task gets no call here, and the final poll does not wait on
            // it.
            LogBackupInnerWrapperTask task = logBackupTaskMap.get(tenantId);

            // 找不到对应log backup task，不处理
            if (task == null) {
                log.info("can't find log backup task for tenant {}", tenantId);
                continue;
            }

            // A tenant-specific strategy takes precedence; otherwise the 0L cluster-level strategy
            // applies, and the result is null if neither exists.
            OcpBackupStrategy backupStrategy = Optional.ofNullable(backupStrategyMap.get(tenantId))
                    .orElse(backupStrategyMap.get(0L));
            if (backupStrategy == null) {
                // 无备份策略
                // log suspend -> suspend
                // log stopped -> stop
                // log running -> keep running

                // 备份流程发起时log备份任务为 suspend
                // 历史还原集log为 suspend, 没有对应log backup task,实际状态为suspend,不处理
                // 有对应log backup task,为running/stopped,需要执行 suspend
                if (record.getStatus().isSuspend()) {
                    // The record stays suspended, so the poll later waits until the live task
                    // reports the suspended status.
                    opsServiceFactory.suspendLogBackup(clusterId, obTenantId, tenantName, true);
                    continue;
                }

                // 备份流程发起时log备份任务为 stopped
                // 历史还原集log为 stopped ,有对应log backup task,为running,执行 stop log backup
                if (record.getStatus().isStopped()) {
                    // Tenant id 0L marks a cluster-wide record, so the cluster-level stop overload
                    // is used instead of the per-tenant one.
                    if (tenantId == 0L) {
                        opsServiceFactory.stopLogBackup(clusterId);
                    } else {
                        opsServiceFactory.stopLogBackup(clusterId, obTenantId, tenantName, true);
                    }
                }
                // With no strategy, a running record gets no call and the poll expects the task to
                // stay running.
                continue;
            }
            // A strategy that does not start log backup means the task must end suspended or
            // stopped; any other strategy falls through, and the record is set to RUNNING as the
            // target.
            if (!backupStrategy.getObBackupScheduleConfig().isStartLogBackup()) {
                if (record.getStatus().isSuspend()) {
                    opsServiceFactory.suspendLogBackup(clusterId, obTenantId, tenantName, true);
                    continue;
                } else if (record.getStatus().isStopped()) {
                    if (tenantId == 0L) {
                        opsServiceFactory.stopLogBackup(clusterId);
                    } else {
                        opsServiceFactory.stopLogBackup(clusterId, obTenantId, tenantName, true);
                    }
                    continue;
                // 历史集log备份为running, 需要把它stop
                // stop之后更新log backup record状态
                } else if (record.getStatus().isRunning()) {
                    if (tenantId == 0L) {
                        opsServiceFactory.stopLogBackup(clusterId);
                    } else {
                        opsServiceFactory.stopLogBackup(clusterId, obTenantId, tenantName, true);
                    }
                    // A record that was running is rewritten to STOPPED, so the poll waits for the
                    // stop to take effect rather than for the old state.
                    record.setStatus(LogBackupTaskStatus.STOPPED);
                }
                continue;
            }
            // 备份策略需要开启,设置备份之前时log backup 状态为running
            record.setStatus(LogBackupTaskStatus.RUNNING);
        }

        // 等待各租户log backup task状态与record一致
        Retry.executeUntilWithTimeout(() -> {
            // Each attempt lists the live tasks again; Retry repeats the check with the argument
            // 10 until it returns true or getTimeout() seconds have passed.
            log.info("try to check log backup stopped or suspended!");
            List<LogBackupInnerWrapperTask> logBackupTasks =
                    opsService.listClusterLogBackupTasks(clusterId, ObLogBackupTaskQueryParam.builder().build());
            for (LogBackupInnerWrapperTask logBackupTask : logBackupTasks) {
                LogBackupRecord record;
                // Live tasks without a matching record are ignored, so only the tenants handled
                // above can hold up the wait.
                if ((record = logBackupRecordMap.get(logBackupTask.getTenantId())) != null) {
                    LogBackupTaskStatus status = LogBackupTaskStatus.fromValue(logBackupTask.getStatus());
                    // One mismatching tenant is enough to fail this attempt and trigger another
                    // poll.
                    if (record.getStatus() != status) {
                        log.info("tenant {} log task status is {}, wait to {}", logBackupTask.getTenantId(), status,
                                record.getStatus());
                        return false;
                    }
                }
            }
            return true;
        } , finished -> finished, 10, Duration.ofSeconds(getTimeout()));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {
    }
}
