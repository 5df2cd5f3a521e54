/*
 * Samples backups by restoring tenants, picked at random, into the restore cluster named in the
 * config, and records each result in the task context. run reads an optional time-of-day window
 * and calls init to build the cluster list and tenant maps. It then loops:
 * buildSamplingInspectParam picks a tenant, restoreOneTenant starts and polls the restore,
 * cleanSamplingDirtyData drops the restored tenant, and recordRestoreResult stores the outcome and
 * marks the tenant. The loop ends at the end time, on cancel, when every mapped tenant is marked,
 * or when the date changes. The cancelled flag is set by cancel and read by both the loop and the
 * polling.
 */
package com.veldevel.ocp.backup.internal.task;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.facadeimpl.proxy.ProxyBackupServiceImpl;
import com.veldevel.ocp.backup.internal.helper.TenantRestoreHelper;
import com.veldevel.ocp.backup.internal.operation.BackupObOpsService;
import com.veldevel.ocp.backup.internal.utils.BackupContextUtils;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.internal.utils.RestoreUtils;
import com.veldevel.ocp.backup.model.LogBackupTask;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.RestoreTaskInfo;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupSamplingInspectConfig;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantCompletedParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.CompactionOperateService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

@Slf4j
public class SamplingInspectTask implements Subtask {
    private TenantDaoManager tenantDaoManager;
    private BackupContextUtils backupContextUtils;
    private ProxyBackupServiceImpl proxyBackupImpl;
    private TenantRestoreHelper tenantRestoreHelper;
    private RestoreUtils restoreService;
    private BackupModelConvertService backupModelConvertService;
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;
    private CompactionOperateService compactionOperateService;
    private BackupObOpsService backupObOpsService;
    /**
     * Formats a Date as time of day only, so run compares Time values without a date part.
     */
    private SimpleDateFormat format;
    /**
     * Seconds between polls of restore task status in restoreOneTenant.
     */
    private int SLEEP_SECONDS_RECHECK_RESTORE_TASK_STATUS;
    /**
     * Seconds slept after the restored tenant is cleaned up, before the next round may start.
     */
    private int SLEEP_SECONDS_WAIT_FOR_RELEASE_RESOURCE;
    /**
     * Set by cancel and read by the main loop and the restore polling loop, so cancelling stops
     * the run after the current wait ends.
     */
    private AtomicBoolean cancelled;
    /**
     * Retries on any exception, with at most 3 attempts; waitSeconds uses it so that an
     * interrupted sleep is started again from the full length.
     */
    private Retryer retryer;
    /**
     * Filled by init, one entry per configured backup object; it is the pool that clusters are
     * drawn from.
     */
    private List<Long> clusterIdList;
    private Map<Long, List<Long>> clusterIdAndTenantIdsMap;
    /**
     * Keyed by meta tenant id and set to false by init; recordRestoreResult sets entries to true,
     * and the loop ends once every value is true.
     */
    private Map<Long, Boolean> tenantIdAndHasBeenRestoredMap;

    public SamplingInspectTask() {
        this.tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        this.backupContextUtils = BeanUtils.getBean(BackupContextUtils.class);
        this.backupModelConvertService = BeanUtils.getBean(BackupModelConvertService.class);
        this.proxyBackupImpl = BeanUtils.getBean(ProxyBackupServiceImpl.class);
        this.tenantRestoreHelper = BeanUtils.getBean(TenantRestoreHelper.class);
        this.restoreService = BeanUtils.getBean(RestoreUtils.class);
        this.backupOcpMetaDaoManager = BeanUtils.getBean(BackupOcpMetaDaoManager.class);
        this.compactionOperateService = BeanUtils.getBean(CompactionOperateService.class);
        this.backupObOpsService = BeanUtils.getBean(BackupObOpsService.class);
        this.format = new SimpleDateFormat("HH:mm:ss");
        this.SLEEP_SECONDS_RECHECK_RESTORE_TASK_STATUS = 10;
        this.SLEEP_SECONDS_WAIT_FOR_RELEASE_RESOURCE = 240;
        this.cancelled = new AtomicBoolean(false);
        this.retryer = RetryerBuilder.newBuilder().retryIfException()
                .withStopStrategy(StopStrategies.stopAfterAttempt(3)).build();
        this.clusterIdList = new ArrayList<>();
        this.clusterIdAndTenantIdsMap = new HashMap<>();
        this.tenantIdAndHasBeenRestoredMap = new HashMap<>();
    }

    @Override
    public String getName() {
        return "Sampling inspect restore task";
    }

    @Override
    public int getDefaultTimeout() {
        // 86400 seconds is one day, which matches the same-day stop inside run.
        return 86400;
    }

    @Override
    public void cancel() {
        this.cancelled.set(true);
    }

    @Override
    public Context run(Context c) {
        log.info("start to sampling inspect");
        Time startTime = null;
        // Time.valueOf expects hh:mm:ss text, so a context value in any other form makes run throw
        // here.
        if (StringUtils.isNotEmpty(c.get("scheduleStartTime"))) {
            startTime = Time.valueOf(c.get("scheduleStartTime"));
            log.info("start time is {}", startTime);
        }
        Date taskStartTime = new Date();
        Time currentTime = Time.valueOf(this.format.format(taskStartTime));
        log.info("current time is {}", currentTime);
        // Only times of day are compared, so the window is start <= now < end within one calendar
        // day. For example, with end 02:00 and a start at 23:00 the loop body never runs.
        if (startTime != null && currentTime.before(startTime)) {
            log.info("{} before start time {}, so don not inspect", currentTime, startTime);
            return c;
        }

        Time endTime = null;
        if (StringUtils.isNotEmpty(c.get("scheduleEndTime"))) {
            endTime = Time.valueOf(c.get("scheduleEndTime"));
            log.info("end time is {}", endTime);
        }

        int count = 0;

        // 1. Build sample inspect parameters
        OcpBackupSamplingInspectConfig ocpBackupSamplingInspectConfig = backupContextUtils.convertContextToInspectConfig(c);
        // init must run before the loop. If it maps no tenants, allTenantsHaveBeenRestoreOnce is
        // true on the empty map and no restore is attempted.
        this.init(ocpBackupSamplingInspectConfig);
        while ((endTime == null || currentTime.before(endTime)) && !this.cancelled.get() && !this.allTenantsHaveBeenRestoreOnce()) {
            log.info("start {} times restore", ++count);
            // 1.1 After each restore, rebuild the parameters and then restore
            RestoreOnlineTenantCompletedParam restoreTenantCompletedParam = this.buildSamplingInspectParam(ocpBackupSamplingInspectConfig);
            log.info("restoreTenantCompletedParam={}", restoreTenantCompletedParam);
            // 2. Initiate recovery
            RestoreTaskInfo restoreTaskInfo = this.restoreOneTenant(restoreTenantCompletedParam);
            // 3. Clean up dirty data requires deleting tenants and sleeping for 4 minutes to release resources.
            this.cleanSamplingDirtyData(restoreTaskInfo);
            // 4. Record recovery results
            this.recordRestoreResult(restoreTaskInfo, c);
            Date eachTaskFinishTime = new Date();
            // currentTime is refreshed only after a whole round, so the end time is checked
            // between restores and never interrupts one.
            currentTime = Time.valueOf(this.format.format(eachTaskFinishTime));
            // Compares full dates, so a run that starts at 23:50 stops after any round that
            // finishes past midnight.
            if (!DateUtils.isSameDay(taskStartTime, eachTaskFinishTime)) {
                log.info("sampling inspect task running for more than one day, so stopped automatically!");
                break;
            }
        }
        if (this.cancelled.get()) {
            log.info("task has been canceled, has {} restore task", count);
        }
        log.info("task has been finished, has {} restore task, tenantIdAndHasBeenRestoredMap={}", count, this.tenantIdAndHasBeenRestoredMap);
        return c;
    }

    /**
     * Blocks for the given seconds. An InterruptedException makes the retryer sleep again, for up
     * to 3 attempts in total; the last failure is logged and not rethrown.
     */
    private void waitSeconds(int seconds) {
        try {
            this.retryer.call(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    Thread.sleep(seconds * 1000L);
                    return null;
                }
            });
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * For each configured backup object, registers its cluster and fills the tenant maps with
     * every non-sys tenant that meets a version-dependent filter. It appends to the existing
     * state, so calling it a second time adds duplicate cluster entries.
     */
    public void init(OcpBackupSamplingInspectConfig ocpBackupSamplingInspectConfig) {
        ocpBackupSamplingInspectConfig.getOcpBackupObjects().forEach(ocpBackupObject -> {
            this.clusterIdList.add(ocpBackupObject.getClusterId());
            this.clusterIdAndTenantIdsMap.put(ocpBackupObject.getClusterId(), new ArrayList<>());
            ObClusterEntity obClusterEntity = this.backupOcpMetaDaoManager.getClusterByClusterId(ocpBackupObject.getClusterId());
            List<ObTenantEntity> obTenantEntities = this.tenantDaoManager.listTenant(ocpBackupObject.getClusterId())
                    .stream().filter(tenant -> !StringUtils.equals(tenant.getName(), BackupConstants.SYS_TENANT_NAME)).collect(Collectors.toList());
            if (ObSdkUtils.versionBefore(obClusterEntity.getObVersion(), "4.0.0.0")) {
                // Only tenants created before the frozen time of the current compaction are added to the map
                ObClusterCompactionEntity currentClusterCompaction = this.compactionOperateService.currentCompactionWithZones(ocpBackupObject.getClusterId());
                obTenantEntities.stream().filter(tenant -> tenant.getCreateTime().isBefore(currentClusterCompaction.getFrozenTime())).forEach(tenant -> {
                    this.clusterIdAndTenantIdsMap.get(ocpBackupObject.getClusterId()).add(tenant.getId());
                    this.tenantIdAndHasBeenRestoredMap.put(tenant.getId(), false);
                });
            } else {
                // Tenants returned by the quick restore interface are excluded, the rest are added to the map
                List<ObTenant> quickRestoreTenants = this.backupObOpsService.getQuickRestoreTenantsByCluster(ocpBackupObject.getClusterId());
                List<Long> quickRestoreObTenantIds = quickRestoreTenants.stream().map(ObTenant::getTenantId).collect(Collectors.toList());
                log.info("quickRestoreObTenantIds={}", quickRestoreObTenantIds);
                // The exclusion matches the OB tenant id, while both maps are keyed by the meta
                // tenant id from getId.
                obTenantEntities.stream().filter(tenant -> !quickRestoreObTenantIds.contains(tenant.getObTenantId())).forEach(tenant -> {
                    this.clusterIdAndTenantIdsMap.get(ocpBackupObject.getClusterId()).add(tenant.getId());
                    this.tenantIdAndHasBeenRestoredMap.put(tenant.getId(), false);
                });
            }
        });
        log.info("clusterIdList={}, clusterIdAndTenantIdsMap={}, tenantIdAndHasBeenRestoredMap={}", clusterIdList, clusterIdAndTenantIdsMap, tenantIdAndHasBeenRestoredMap);
    }

    /**
     * Starts a restore and polls, with the limits 10 and 12 passed to Retry, until a restore
     * history task appears. If none appears, it throws, and the exception leaves run and ends the
     * whole task. Otherwise it re-checks every 10 seconds until the task is finished or cancelled,
     * then waits for the task id.
     */
    private RestoreTaskInfo restoreOneTenant(RestoreOnlineTenantCompletedParam restoreTenantCompletedParam) {
        log.info("start to restore {}", restoreTenantCompletedParam);
        RestoreTenantInfo restoreTenantInfo = this.proxyBackupImpl.restore(restoreTenantCompletedParam);
        RestoreTaskInfo restoreTaskInfo = Retry.executeUntilWithLimitReturnLastResult(() ->
                        this.proxyBackupImpl.getRunningRestoreTaskInfo(restoreTenantInfo),
                taskInfo -> taskInfo.getRestoreHistoryTask() != null, 10, 10 + 2);
        if (restoreTaskInfo.getRestoreHistoryTask() == null) {
            log.warn("there is no restore task! restoreTenantCompletedParam={}", restoreTenantCompletedParam);
            throw new UnexpectedException(ErrorCodes.BACKUP_SAMPLING_INSPECT_FLOW_RESTORE_TASK_NOT_FOUND, restoreTenantInfo);
        }
        while (!this.proxyBackupImpl.checkIsRestoreTaskFinished(restoreTaskInfo) && !this.cancelled.get()) {
            log.info("check restore task status {}", restoreTaskInfo);
            this.waitSeconds(this.SLEEP_SECONDS_RECHECK_RESTORE_TASK_STATUS);
        }
        this.waitTaskCompleted(restoreTenantInfo.getTaskId());
        log.info("restore is finished or cancelled! restoreTaskInfo={}, cancelled={}", restoreTaskInfo, this.cancelled.get());
        return restoreTaskInfo;
    }

    /**
     * A null task id is skipped. Failures are logged and swallowed, so a failed wait never stops
     * the sampling loop.
     */
    private void waitTaskCompleted(Long taskId) {
        if (taskId == null) {
            return;
        }
        try {
            BackupOcpTaskManager taskManager = BeanUtils.getBean(BackupOcpTaskManager.class);
            taskManager.waitTaskCompleted(taskId, 10 + 2, 10);
        } catch (Exception e) {
            log.error("wait task completed error, taskId={}", taskId, e);
        }
    }

    /**
     * First polls until the restored tenant exists in meta with NORMAL status. The poll result is
     * ignored, so it only delays the step. The tenant is deleted and the 240-second sleep is taken
     * only when the restore is finished or the run is cancelled.
     */
    private void cleanSamplingDirtyData(RestoreTaskInfo restoreTaskInfo) {
        RestoreTenantInfo restoreTenantInfo = restoreTaskInfo.getRestoreTenantInfo();
        Retry.executeUntilWithLimitReturnLastResult(() ->
                        this.backupOcpMetaDaoManager.getTenantOptionalByClusterIdAndTenantName(restoreTenantInfo.getRestoreClusterId(),
                                restoreTenantInfo.getRestoreTenantName()),
                tenant -> tenant.isPresent() && tenant.get().getStatus() == TenantStatus.NORMAL, 10, 10 * 6);

        if (restoreTaskInfo.isFinished() || this.cancelled.get()) {
            this.proxyBackupImpl.cleanSamplingInspectRestoreTenantAndDirtyData(restoreTaskInfo);
            this.waitSeconds(this.SLEEP_SECONDS_WAIT_FOR_RELEASE_RESOURCE);
        }
    }

    /**
     * allMatch on an empty map returns true, which is why an empty tenant map ends run at once.
     */
    private boolean allTenantsHaveBeenRestoreOnce() {
        return this.tenantIdAndHasBeenRestoredMap.values().stream().allMatch(restored -> restored);
    }

    /**
     * Draws cluster and tenant again until it gets a tenant not yet restored. Once all are
     * restored, any tenant is accepted. Clusters with an empty tenant list are never drawn.
     */
    private RestoreOnlineTenantCompletedParam buildSamplingInspectParam(OcpBackupSamplingInspectConfig ocpBackupSamplingInspectConfig) {
        // Randomly select a tenant for recovery
        Long clusterId, tenantId;
        // Clusters with no tenants are dropped first. The loop runs only when the map is not
        // empty, so at least one cluster has tenants and nextInt never gets 0.
        List<Long> candidateClusterIds = this.clusterIdList.stream()
                .filter(id -> !this.clusterIdAndTenantIdsMap.get(id).isEmpty()).collect(Collectors.toList());
        do {
            Random random = new Random();
            int clusterRandomIndex = random.nextInt(candidateClusterIds.size());
            clusterId = candidateClusterIds.get(clusterRandomIndex);
            log.info("clusterRandomIndex={}, clusterId={}", clusterRandomIndex, clusterId);
            int tenantRandomIndex = random.nextInt(this.clusterIdAndTenantIdsMap.get(clusterId).size());
            tenantId = this.clusterIdAndTenantIdsMap.get(clusterId).get(tenantRandomIndex);
            log.info("tenantRandomIndex={}, tenantId={}", tenantRandomIndex, tenantId);
        } while (this.tenantIdAndHasBeenRestoredMap.get(tenantId) && !this.allTenantsHaveBeenRestoreOnce());

        OcpBackupObject ocpBackupObject = this.backupModelConvertService.convertToOcpBackupObject(new ObBackupObject(clusterId, tenantId));
        ObClusterEntity cluster = this.backupOcpMetaDaoManager.getClusterByClusterId(ocpBackupSamplingInspectConfig.getRestoreClusterId());
        // The same configured tenant name is used in every round, and it is checked against the
        // restore cluster before each restore.
        this.tenantRestoreHelper.checkTenantNotExists(cluster, ocpBackupSamplingInspectConfig.getRestoreTenantInfoParam().getName());

        // Filter log backup tasks that can be restored
        Page<LogBackupWrapperTask> logBackupWrapperTasks = this.proxyBackupImpl.listLogBackupTasks(QueryLogBackupTaskParam.builder()
                        .obBackupObject(new ObBackupObject(clusterId)).pageable(Pageable.unpaged()).build());
        // The query filters by cluster only, so this list covers every log backup task of the
        // backup cluster that has a checkpoint, sorted in ascending order.
        List<LogBackupWrapperTask> taskList = logBackupWrapperTasks.getContent().stream().filter(task -> task.getCheckpoint() != null).collect(Collectors.toList());
        taskList.sort(Comparator.comparing(LogBackupTask::getCheckpoint));

        return this.restoreService.convertToCompleteParam(RestoreOnlineTenantRequiredParam.builder()
                .backupClusterId(ocpBackupObject.getClusterId()).backupTenantId(ocpBackupObject.getTenantId())
                .restoreClusterId(ocpBackupSamplingInspectConfig.getRestoreClusterId())
                .restoreEndTime(CollectionUtils.isNotEmpty(taskList) ? taskList.get(0).getCheckpoint() : OffsetDateTime.now())
                .restoreTenantInfoParam(ocpBackupSamplingInspectConfig.getRestoreTenantInfoParam())
                .restoreTaskTriggerType(QueryRestoreTaskParam.RestoreTaskTriggerType.SAMPLING_INSPECT).build());
    }

    /**
     * Keeps a JSON list under restoreTaskInfoList in the context. If the stored text cannot be
     * parsed, the list starts empty and earlier entries are dropped. The new entry is appended,
     * and only entries whose history task was created within the last 2 days are kept.
     */
    private void recordRestoreResult(RestoreTaskInfo restoreTaskInfo, Context context) {
        // save RestoreTaskInfo to context
        String restoreTaskInfoListStr = context.get("restoreTaskInfoList");
        log.info(restoreTaskInfoListStr);
        if (StringUtils.isEmpty(restoreTaskInfoListStr)) {
            context.put("restoreTaskInfoList", JsonUtils.unsafeToJson(Collections.singletonList(restoreTaskInfo)));
        } else {
            List<RestoreTaskInfo> restoreTaskInfoList = new ArrayList<>();
            try {
                restoreTaskInfoList = JsonUtils.toCollection(restoreTaskInfoListStr, RestoreTaskInfo.class);
            } catch (Exception e) {
                log.warn("JsonUtils.toCollection failed！restoreTaskInfoListStr={}, exception cause={}, message={}",
                        restoreTaskInfoListStr, e.getCause(), e.getMessage());
            }
            restoreTaskInfoList.add(restoreTaskInfo);
            // restoreOneTenant throws when the history task is null, so the entry added here
            // always has a create time.
            restoreTaskInfoList = restoreTaskInfoList.stream().filter(
                            taskInfo -> taskInfo.getRestoreHistoryTask().getCreateTime().isAfter(OffsetDateTime.now().minusDays(2L)))
                    .collect(Collectors.toList());
            context.put("restoreTaskInfoList", JsonUtils.unsafeToJson(restoreTaskInfoList));
        }
        log.info("record to restore result :" + restoreTaskInfo.toString());
        // cache the result flag of the recovery for all tenants
        if (restoreTaskInfo.getRestoreHistoryTask() != null) {
            // Marks the backup tenant as done whenever a history task exists, even if the restore
            // failed, so no tenant is picked for preference twice.
            this.tenantIdAndHasBeenRestoredMap.put(restoreTaskInfo.getRestoreTenantInfo().getBackupTenantId(), true);
        }
        // log tenantId And HasBeenRestored Map
        log.info("tenantIdAndHasBeenRestoredMap={}", this.tenantIdAndHasBeenRestoredMap);
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}
