/*
 * Raises backup alarms on a schedule by checking backup task history, agent hosts and storage
 * usage metrics, then creating alarms through the alarm service. detectBackupAlarms runs every
 * check in a fixed order, and each check is wrapped so that an Exception in one does not stop the
 * next. The task checks each run two passes. Logical strategies are read through a task accessor
 * built from the strategy's meta db config. Physical strategies are grouped by cluster: one
 * cluster-wide threshold picks the candidate tasks, and each candidate is then rechecked against
 * the strategy that governs its own tenant. Alarms carry string labels plus resource id labels
 * resolved from cluster and tenant metadata.
 */
package com.veldevel.ocp.backup.internal.alarm;

import com.google.common.collect.Lists;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.enums.AgentStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.DataSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.agent.BackupRestoreAgentService;
import com.veldevel.ocp.backup.internal.agent.metadb.DataBackupEntity;
import com.veldevel.ocp.backup.internal.agent.metadb.DataBackupHistoryEntity;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupRestoreMachineDao;
import com.veldevel.ocp.backup.internal.obsdk.BackupTaskAccessor;
import com.veldevel.ocp.backup.internal.obsdk.factory.BackupAccessorFactoryImpl;
import com.veldevel.ocp.backup.internal.obsdk.model.DataBackupInnerWrapperTask;
import com.veldevel.ocp.backup.internal.obsdk.model.LogBackupInnerWrapperTask;
import com.veldevel.ocp.backup.internal.operation.BackupAgentOpsService;
import com.veldevel.ocp.backup.internal.operation.SystemPhysicalBackupObOpsService;
import com.veldevel.ocp.backup.internal.operation.model.AgentMachineInfo;
import com.veldevel.ocp.backup.internal.operation.secondary.SecondaryBackupObOpsService;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.model.MetaDbConnectConfig;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.BackupRestoreAgentServiceInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.common.DistributedLock;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Scheduled service that detects backup problems and sends backup alarms.
 */
@Slf4j
@Service
@Data
public class BackupAlarmService {

    @Autowired
    private OcpAlarmService ocpAlarmService;

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    /**
     * Provides the meta db connect config for a config name and the list of backup/restore
     * services whose agent hosts are probed.
     */
    @Autowired
    private BackupRestoreAgentService backupRestoreService;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private BackupAccessorFactoryImpl backupAccessorFactory;

    @Autowired
    private OcpBackupRestoreMachineDao ocpBackupRestoreMachineDao;

    @Autowired
    private BackupAgentOpsService backupAgentOpsService;

    @Autowired
    private HostService hostService;

    @Autowired
    private HostManager hostManager;

    @Autowired
    private BackupModelConvertService backupModelConvertService;

    @Autowired
    private BackupStorageConfigService backupStorageConfigService;

    @Autowired
    private MetricService metricService;

    @Autowired
    private BackupOcpTaskManager backupOcpTaskManager;

    /**
     * Supplies the cluster-level task lists for physical strategies (failed, too old, timed out,
     * delayed log backup), each filtered by a single threshold per cluster.
     */
    @Autowired
    private SystemPhysicalBackupObOpsService systemPhysicalBackupObOpsService;

    @Autowired
    private SecondaryBackupObOpsService secondaryBackupObOpsService;

    /**
     * Default period in seconds for detectBackupAlarms when the interval property is not set. It
     * is a compile-time constant, so it can be joined into the annotation's placeholder string.
     */
    private static final int INTERVAL_SECONDS = 60;

    /**
     * Builds an alarm from a type, a target and a fresh label set, copying extraLabels in when not
     * null, logs it and returns whatever the alarm service's create returns. Every caller in this
     * class passes a null target and identifies the resource only through labels.
     */
    OcpAlarm sendAlarm(String alarmType, String target, Map<String, String> extraLabels) {
        OcpAlarm ocpAlarm = new OcpAlarm();
        ocpAlarm.setAlarmType(alarmType);
        ocpAlarm.setTarget(target);
        OcpLabels labels = new OcpLabels();
        if (extraLabels != null) {
            labels.putAll(extraLabels);
        }
        ocpAlarm.setLabels(labels);
        log.info("send alarm, alarmType:{}, target:{}, labels:{}", alarmType, target, labels);
        return ocpAlarmService.create(ocpAlarm);
    }

    /**
     * Calls the action once per online logical strategy whose cluster is primary and whose backup
     * is enabled. A strategy without a service config name, or whose resolved meta db config fails
     * validate(), is skipped with a warning. Throwable is caught per strategy, so an error raised
     * for one cluster is logged and the loop moves on to the next strategy.
     */
    private void forEachLogicalStrategy(BiConsumer<OcpBackupStrategy, BackupTaskAccessor> detectAlarmAction) {
        List<OcpBackupStrategy> strategyList = backupStrategyService.listAllOnlineLogicalStrategies()
            .stream()
            // only primary cluster needs to send backup alarm
            .filter(strategy -> backupOcpMetaDaoManager.isPrimaryCluster(strategy.getClusterId()))
            .filter(OcpBackupStrategy::isBackupEnabled)
            .collect(Collectors.toList());
        for (OcpBackupStrategy strategy : strategyList) {
            log.info("strategy={}", strategy);
            if (StringUtils.isEmpty(strategy.getServiceConfigName())) {
                log.warn("strategy has not service config name, so skip to alarm detect, detail={}", strategy);
                continue;
            }

            // The config name joins the strategy's service config name with the backup agent type
            // value through the shared format. The meta db config looked up by that name is what
            // the task accessor connects to.
            String backupConfigName =
                String.format(BackupConstants.configNameFormat, strategy.getServiceConfigName(),
                    AgentType.BACKUP.getValue());
            MetaDbConnectConfig metaConf = backupRestoreService.getMetaDbConfigFromConfigName(backupConfigName);
            if (!metaConf.validate()) {
                log.warn("invalid meta db connect config constructed, config name = {}, connect config = {}",
                    backupConfigName, metaConf);
                continue;
            }
            // A new accessor is created for each strategy on every run. It is passed to the action
            // alongside the strategy it was built for.
            BackupTaskAccessor backupTaskAccessor = backupAccessorFactory.createTaskAccessor(metaConf);
            try {
                detectAlarmAction.accept(strategy, backupTaskAccessor);
            } catch (Throwable e) {
                log.warn("catch exception {} for {}", e.getMessage(), strategy.getClusterId(), e);
            }
        }
    }

    /**
     * Groups online physical strategies of primary clusters by cluster id and calls the action
     * once per cluster, and only when at least one strategy in the group is enabled. The whole
     * group, disabled strategies included, is passed on, because getScheduledBackupStrategy treats
     * a disabled tenant strategy as opting that tenant out. groupingBy never yields an empty list,
     * so the actions may call get(0) or max/min().get() on it.
     */
    private void forEachClusterPhysicalStrategy(BiConsumer<Long, List<OcpBackupStrategy>> detectAlarmAction) {
        log.debug("in forEachClusterPhysicalStrategy");
        Map<Long, List<OcpBackupStrategy>> strategyMap = backupStrategyService.listAllOnlinePhysicalStrategies()
            .stream()
            // only primary cluster needs to send backup alarm
            .filter(strategy -> backupOcpMetaDaoManager.isPrimaryCluster(strategy.getClusterId()))
            .collect(Collectors.groupingBy(OcpBackupStrategy::getClusterId));
        for (Map.Entry<Long, List<OcpBackupStrategy>> entry : strategyMap.entrySet()) {
            if (entry.getValue().stream().anyMatch(OcpBackupStrategy::isBackupEnabled)) {
                try {
                    detectAlarmAction.accept(entry.getKey(), entry.getValue());
                } catch (Throwable e) {
                    log.warn("catch exception {} for {}", e.getMessage(), entry.getValue(), e);
                }
            }
        }
    }

    /**
     * Picks the strategy that governs one tenant from a map keyed by ob tenant id, where the
     * cluster-level strategy sits under SYS_TENANT_ID. The sys tenant gets the cluster strategy
     * only if it is enabled. Any other tenant with its own entry is decided by that entry alone:
     * enabled returns it, disabled returns empty even if the cluster strategy is enabled. A tenant
     * with no entry falls back to the enabled cluster strategy. Example: with an enabled sys entry
     * and a disabled entry for tenant A, tenant A gets empty and tenant B gets the cluster
     * strategy.
     */
    private Optional<OcpBackupStrategy> getScheduledBackupStrategy(Long obTenantId,
        Map<Long, OcpBackupStrategy> strategyMap) {
        if (Objects.equals(obTenantId, BackupConstants.SYS_TENANT_ID)) {
            OcpBackupStrategy clusterBackupStrategy = strategyMap.get(BackupConstants.SYS_TENANT_ID);
            if (clusterBackupStrategy != null && clusterBackupStrategy.isBackupEnabled()) {
                return Optional.of(clusterBackupStrategy);
            }
            return Optional.empty();
        }
        OcpBackupStrategy tenantBackupStrategy = strategyMap.get(obTenantId);
        OcpBackupStrategy clusterBackupStrategy = strategyMap.get(BackupConstants.SYS_TENANT_ID);
        if (tenantBackupStrategy != null) {
            if (tenantBackupStrategy.isBackupEnabled()) {
                return Optional.of(tenantBackupStrategy);
            }
            return Optional.empty();
        }
        if (clusterBackupStrategy != null && clusterBackupStrategy.isBackupEnabled()) {
            return Optional.of(clusterBackupStrategy);
        }
        return Optional.empty();
    }

    /**
     * Alarms on failed data backups. In the logical pass, a null ob tenant id is queried as 0.
     * Nothing is sent when there is no latest history row or when its status is "done", so a
     * cluster whose latest backup succeeded raises no failure alarms from older failures.
     */
    void checkDataBackupFail() {
        forEachLogicalStrategy((strategy, backupTaskAccessor) -> {
            DataBackupHistoryEntity dataBackupHistoryEntity = backupTaskAccessor.queryLatestDataBackupHistory(
                strategy.getClusterName(), Optional.ofNullable(strategy.getObTenantId()).orElse(0L));
            if (dataBackupHistoryEntity == null || StringUtils.equals(dataBackupHistoryEntity.getStatus(), "done")) {
                return;
            }
            Long noSuccessfulDataBackupAlarmDays =
                strategy.getObBackupThresholdConfig().getNoSuccessfulDataBackupAlarmDays();
            List<DataBackupHistoryEntity> failedTasks =
                backupTaskAccessor.checkDataBackupFail(strategy.getClusterName(),
                    noSuccessfulDataBackupAlarmDays.intValue());
            log.info("failedTasks={}", failedTasks);
            failedTasks.forEach(this::sendDataBackupFailAlarm);
        });
        forEachClusterPhysicalStrategy((clusterId, strategyList) -> {
            // Keys each strategy by ob tenant id, or by SYS_TENANT_ID when it has none, matching
            // what getScheduledBackupStrategy expects. Two strategies with the same key make toMap
            // throw IllegalStateException, which forEachClusterPhysicalStrategy logs, and the
            // whole cluster is then skipped for this check.
            Map<Long, OcpBackupStrategy> strategyMap =
                strategyList.stream().collect(Collectors.toMap(
                    (strategy) -> Optional.ofNullable(strategy.getObTenantId()).orElse(BackupConstants.SYS_TENANT_ID),
                    Function.identity()));
            // Takes the largest no-success day count so the single query window covers every
            // tenant's threshold; each task is later narrowed to its own tenant's window. Example:
            // thresholds of 3 and 7 days query 7 days, and a failure that finished 5 days ago
            // alarms only for a tenant governed by the 7-day strategy.
            OcpBackupStrategy strategy = strategyMap.values()
                .stream()
                .max(Comparator.comparingLong(s -> s.getObBackupThresholdConfig().getNoSuccessfulDataBackupAlarmDays()))
                .get();
            int maxAlarmDays = strategy.getObBackupThresholdConfig().getNoSuccessfulDataBackupAlarmDays().intValue();
            List<DataBackupHistoryEntity> failedTasks =
                systemPhysicalBackupObOpsService.listFailedDataBackupTasks(clusterId, maxAlarmDays);
            // Latest successful full data backups. They are used to drop failures that a later
            // success has already superseded.
            List<ObDataBackupTask> successfulTasks =
                systemPhysicalBackupObOpsService.listLatestClusterSuccessfulFullDataBackupTask(clusterId);
            log.info("maxAlarmDays={}, failedTasks={}", maxAlarmDays, failedTasks);
            failedTasks.forEach(failedTask -> {
                getScheduledBackupStrategy(failedTask.getTenantId(), strategyMap).ifPresent(backupStrategy -> {
                    if (CollectionUtils.isNotEmpty(successfulTasks)) {
                        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
                        if (ObSdkUtils.versionBefore(cluster.getObVersion(), "4.0.0.0")) {
                            if (successfulTasks.get(0).getStartTime().after(failedTask.getStartTime())) {
                                log.info("latest full data backup task is successful, no need to send alarm, " +
                                    "tasks={}", successfulTasks);
                                return;
                            }
                        } else {
                            Map<Long, ObDataBackupTask> successfulTaskMap =
                                successfulTasks.stream()
                                    .collect(Collectors.toMap(ObDataBackupTask::getTenantId, Function.identity()));
                            ObDataBackupTask successfulTask = successfulTaskMap.get(failedTask.getTenantId());
                            if (ObjectUtils.isNotEmpty(successfulTask)) {
                                if (successfulTask.getStartTime().after(failedTask.getStartTime())) {
                                    log.info("latest full data backup task is successful, no need to send alarm, " +
                                        "task={}", successfulTask);
                                    return;
                                }
                            }
                        }
                    }
                    // The finish timestamp is converted with the UTC converter and compared with
                    // now minus this tenant's own day threshold, so only failures finished inside
                    // that window raise an alarm.
                    OffsetDateTime endTime =
                        DateTimeConverters.utcConverter().fromTimestamp(failedTask.getFinishTime());
                    Long alarmDays =
                        backupStrategy.getObBackupThresholdConfig().getNoSuccessfulDataBackupAlarmDays();
                    if (endTime.compareTo(OffsetDateTime.now().minusDays(alarmDays)) > 0) {
                        log.info("alarmDays={}, failedTask={}", alarmDays, failedTask);
                        sendDataBackupFailAlarm(failedTask);
                    }
                });
            });
        });
    }

    /**
     * Alarms when the last successful data backup is older than the configured number of days. In
     * the logical pass, the accessor's returned tasks are wrapped and tagged with the strategy's
     * ob cluster id before sending.
     */
    void checkTooLongNoSuccessfulDataBackup() {
        forEachLogicalStrategy((strategy, backupTaskAccessor) -> {
            Long noSuccessfulDataBackupAlarmDays =
                strategy.getObBackupThresholdConfig().getNoSuccessfulDataBackupAlarmDays();
            List<DataBackupHistoryEntity> tooOldTasks =
                backupTaskAccessor.checkTooLongNoSuccessfulDataBackup(strategy.getClusterName(),
                    noSuccessfulDataBackupAlarmDays.intValue());
            log.info("tooOldTasks={}", tooOldTasks);
            tooOldTasks.forEach(tooOldTask -> {
                DataBackupInnerWrapperTask task = new DataBackupInnerWrapperTask(tooOldTask);
                task.setObClusterId(strategy.getObClusterId());
                sendTooLongNoSuccessfulDataBackupAlarm(task, noSuccessfulDataBackupAlarmDays);
            });
        });
        forEachClusterPhysicalStrategy((clusterId, strategyList) -> {
            Map<Long, OcpBackupStrategy> strategyMap =
                strategyList.stream().collect(Collectors.toMap(
                    (strategy) -> Optional.ofNullable(strategy.getObTenantId()).orElse(BackupConstants.SYS_TENANT_ID),
                    Function.identity()));
            // Takes the smallest day threshold so the query returns every task that could be too
            // old for some tenant. Each task is then checked against its own tenant's threshold.
            // Example: thresholds of 2 and 5 days query with 2, and a last success 3 days old
            // alarms only under the 2-day strategy.
            OcpBackupStrategy strategy = strategyMap.values()
                .stream()
                .min(Comparator.comparingLong(s -> s.getObBackupThresholdConfig().getNoSuccessfulDataBackupAlarmDays()))
                .get();
            int minAlarmDays = strategy.getObBackupThresholdConfig().getNoSuccessfulDataBackupAlarmDays().intValue();
            List<DataBackupHistoryEntity> tooOldTasks =
                systemPhysicalBackupObOpsService.listTooOldSuccessfulDataBackupTasks(clusterId, minAlarmDays);
            log.info("minAlarmDays={}, tooOldTasks={}", minAlarmDays, tooOldTasks);
            tooOldTasks.forEach(tooOldTask -> {
                getScheduledBackupStrategy(tooOldTask.getTenantId(), strategyMap).ifPresent(backupStrategy -> {
                    OffsetDateTime endTime =
                        DateTimeConverters.utcConverter().fromTimestamp(tooOldTask.getFinishTime());
                    Long alarmDays =
                        backupStrategy.getObBackupThresholdConfig().getNoSuccessfulDataBackupAlarmDays();

                    // compareTo < 0 means the finish time is earlier than now minus alarmDays. A
                    // finish exactly on the boundary does not alarm.
                    if (endTime.compareTo(OffsetDateTime.now().minusDays(alarmDays)) < 0) {
                        DataBackupInnerWrapperTask wrapperTask = new DataBackupInnerWrapperTask(tooOldTask);
                        wrapperTask.setObClusterId(strategy.getObClusterId());
                        log.info("alarmDays={}, tooOldTask={}", alarmDays, wrapperTask);
                        sendTooLongNoSuccessfulDataBackupAlarm(wrapperTask, alarmDays);
                    }
                });
            });
        });
    }

    /**
     * Alarms on data backups running longer than the configured minutes. In the logical pass, the
     * accessor returns tasks that have stayed too long at the beginning stage.
     */
    void checkDataBackupTimeout() {
        forEachLogicalStrategy((strategy, backupTaskAccessor) -> {
            Long dataBackupTimeoutMinutes = strategy.getObBackupThresholdConfig().getDataBackupTimeoutMinutes();
            List<DataBackupEntity> stayTasks =
                backupTaskAccessor.checkStayTooLongAtBeginningDataBackup(strategy.getClusterName(),
                    dataBackupTimeoutMinutes.intValue());
            log.info("stayAtBeginningTasks={}", stayTasks);
            stayTasks.forEach(stayTask -> {
                DataBackupInnerWrapperTask task = new DataBackupInnerWrapperTask(stayTask);
                task.setObClusterId(strategy.getObClusterId());
                sendDataBackupTimeoutAlarm(task, dataBackupTimeoutMinutes);
            });

        });
        forEachClusterPhysicalStrategy((clusterId, strategyList) -> {
            Map<Long, OcpBackupStrategy> strategyMap =
                strategyList.stream().collect(Collectors.toMap(
                    (strategy) -> Optional.ofNullable(strategy.getObTenantId()).orElse(BackupConstants.SYS_TENANT_ID),
                    Function.identity()));
            // Uses the smallest timeout so the query catches every task that might be overdue for
            // some tenant. Example: timeouts of 60 and 120 minutes query with 60, and a task
            // started 90 minutes ago alarms only under the 60-minute strategy.
            OcpBackupStrategy strategy = strategyMap.values()
                .stream()
                .min(Comparator.comparingLong(s -> s.getObBackupThresholdConfig().getDataBackupTimeoutMinutes()))
                .get();
            int minTimeoutMinutes = strategy.getObBackupThresholdConfig().getDataBackupTimeoutMinutes().intValue();
            List<DataBackupHistoryEntity> timeoutTasks =
                systemPhysicalBackupObOpsService.listTimeoutDataBackupTasks(clusterId, minTimeoutMinutes);
            log.info("minTimeoutMinutes={}, timeoutTasks={}", minTimeoutMinutes, timeoutTasks);
            timeoutTasks.forEach(timeoutTask -> {
                getScheduledBackupStrategy(timeoutTask.getTenantId(), strategyMap).ifPresent(backupStrategy -> {
                    OffsetDateTime startTime =
                        DateTimeConverters.utcConverter().fromTimestamp(timeoutTask.getStartTime());
                    Long timeoutMinutes = backupStrategy.getObBackupThresholdConfig().getDataBackupTimeoutMinutes();
                    // The start time, not the finish time, is compared, because the task is
                    // measured from when it began. The check is strict, so a task started exactly
                    // timeoutMinutes ago does not alarm yet.
                    if (startTime.compareTo(OffsetDateTime.now().minusMinutes(timeoutMinutes)) < 0) {
                        DataBackupInnerWrapperTask wrapperTask = new DataBackupInnerWrapperTask(timeoutTask);
                        wrapperTask.setObClusterId(strategy.getObClusterId());
                        log.info("timeoutMinutes={}, timeoutTask={}", timeoutMinutes, wrapperTask);
                        sendDataBackupTimeoutAlarm(wrapperTask, timeoutMinutes);
                    }
                });
            });
        });
    }

    /**
     * Alarms when log backup lags behind by more than the configured seconds. In the logical pass,
     * each delayed task is tagged with the strategy's ob cluster id and sent without further
     * filtering.
     */
    void checkLogBackupDelay() {
        forEachLogicalStrategy((strategy, backupTaskAccessor) -> {
            Long logBackupDelaySeconds = strategy.getObBackupThresholdConfig().getLogBackupDelaySeconds();
            List<LogBackupInnerWrapperTask> delayTasks =
                backupTaskAccessor.checkIncBackupDelay(strategy.getClusterName(), logBackupDelaySeconds.intValue());
            log.info("delayTasks={}", delayTasks);
            delayTasks.forEach(delayTask -> {
                delayTask.setObClusterId(strategy.getObClusterId());
                sendLogBackupDelayAlarm(delayTask, logBackupDelaySeconds);
            });
        });
        forEachClusterPhysicalStrategy((clusterId, strategyList) -> {
            Map<Long, OcpBackupStrategy> strategyMap =
                strategyList.stream().collect(Collectors.toMap(
                    (strategy) -> Optional.ofNullable(strategy.getObTenantId()).orElse(BackupConstants.SYS_TENANT_ID),
                    Function.identity()));
            // Smallest delay threshold across the cluster's strategies, used as the query floor.
            // The grouped strategy's cluster id equals the group key clusterId.
            OcpBackupStrategy strategy = strategyMap.values()
                .stream()
                .min(Comparator.comparingLong(s -> s.getObBackupThresholdConfig().getLogBackupDelaySeconds()))
                .get();
            int minDelaySeconds = strategy.getObBackupThresholdConfig().getLogBackupDelaySeconds().intValue();
            List<LogBackupInnerWrapperTask> delayTasks =
                systemPhysicalBackupObOpsService.listLongDelayLogBackupTasks(strategy.getClusterId(), minDelaySeconds);
            log.info("clusterId={}, minDelaySeconds={}, delayTasks={}", clusterId, minDelaySeconds, delayTasks);
            delayTasks.forEach(delayTask -> {
                getScheduledBackupStrategy(delayTask.getObTenantId(), strategyMap).ifPresent(backupStrategy -> {
                    // A tenant whose governing schedule has log backup turned off never raises a
                    // delay alarm, whatever its delay.
                    if (!backupStrategy.getObBackupScheduleConfig().isStartLogBackup()) {
                        log.info("start log backup disabled, clusterId={}, tenantId={}, delaySeconds={}",
                            clusterId, strategy.getTenantId(), delayTask.getDelay());
                        return;
                    }
                    Long delaySeconds = backupStrategy.getObBackupThresholdConfig().getLogBackupDelaySeconds();
                    // The delay is compared as BigDecimal and must be strictly greater than the
                    // threshold. Example: with a 300-second threshold, a delay of 300 does not
                    // alarm and a delay of 301 does.
                    if (delayTask.getDelay().compareTo(new BigDecimal(delaySeconds)) > 0) {
                        log.info("delaySeconds={}, delayTask={}", delaySeconds, delayTask);
                        sendLogBackupDelayAlarm(delayTask, delaySeconds);
                    }
                });
            });
        });
    }

    /**
     * Alarms when the newest secondary data backup task of a cluster has failed. The cluster must
     * have at least one strategy that has both backup and secondary backup enabled.
     */
    void checkDataSecondaryBackupFail() {
        forEachClusterPhysicalStrategy((clusterId, strategyList) -> {
            List<OcpBackupStrategy> secondaryStrategyList = strategyList.stream()
                .filter(OcpBackupStrategy::isBackupEnabled)
                .filter(OcpBackupStrategy::isSecondaryBackupEnabled)
                .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(secondaryStrategyList)) {
                log.info("cluster={} does not enable secondary backup", strategyList.get(0).getClusterName());
                return;
            }
            QueryDataSecondaryBackupTaskParam queryParam = QueryDataSecondaryBackupTaskParam.builder()
                .obBackupObject(new ObBackupObject(clusterId))
                .build();
            // Tasks are sorted by start time with the newest first, so only the most recent task
            // decides. An earlier failure followed by a success raises no alarm.
            List<DataSecondaryBackupTask> dataSecondaryBackupTasks =
                secondaryBackupObOpsService.listClusterDataSecondaryBackupTasks(queryParam)
                    .get()
                    .sorted(Comparator.comparing(DataSecondaryBackupTask::getStartTime).reversed())
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(dataSecondaryBackupTasks)) {
                DataSecondaryBackupTask dataSecondaryBackupTask = dataSecondaryBackupTasks.get(0);
                if (DataSecondaryBackupStatus.FAILED == dataSecondaryBackupTask.getStatus()) {
                    log.info("failedTask={}", dataSecondaryBackupTask);
                    sendDataSecondaryFailAlarm(dataSecondaryBackupTask);
                }
            }
        });

    }

    /**
     * Sends a base_backup_fail alarm. Tenant name comes from getTenantName. A null error message
     * becomes an empty string, while other null values appear as the text "null" through
     * String.valueOf. Resource ids are resolved from cluster name, ob cluster id and ob tenant id.
     */
    private void sendDataBackupFailAlarm(DataBackupHistoryEntity task) {
        String type = "base_backup_fail";
        String tenantName = getTenantName(task.getClusterName(), task.getTenantId());
        Map<String, String> labels = buildLabels(
            "ob_cluster_name", task.getClusterName(),
            "tenant_name", tenantName,
            "ob_tenant_id", String.valueOf(task.getTenantId()),
            "finish_time", String.valueOf(task.getFinishTime()),
            "current_time", String.valueOf(task.getCurrentTime()),
            "svr_ip", task.getAgentServerIp(),
            "error_message", StringUtils.defaultString(task.getErrorMsg(), ""));
        resolveAndPutBackupResourceIds(labels, task.getClusterName(), task.getObClusterId(), task.getTenantId());
        sendAlarm(type, null, labels);
    }

    /**
     * Sends the too-long-without-success alarm. The last success time label is the task's finish
     * time, and the day threshold that triggered the alarm is included.
     */
    private void sendTooLongNoSuccessfulDataBackupAlarm(DataBackupInnerWrapperTask task, Long thresholdDays) {
        log.debug("sendTooLongNoSuccessfulDataBackupAlarm, task = {}", task);
        String tenantName = getTenantName(task.getClusterName(), task.getObTenantId());
        Map<String, String> labels = buildLabels(
            "ob_cluster_name", task.getClusterName(),
            "ob_cluster_id", String.valueOf(task.getObClusterId()),
            "tenant_name", tenantName,
            "svr_ip", task.getAgentServerIp(),
            "no_success_days_threshold", String.valueOf(thresholdDays),
            "last_success_time", String.valueOf(task.getFinishTime()),
            "current_time", String.valueOf(task.getCurrentTime()));
        resolveAndPutBackupResourceIds(labels, task.getClusterName(), task.getObClusterId(), task.getObTenantId());
        sendAlarm("base_backup_too_long_time_no_one_success_task", null, labels);
    }

    /**
     * Sends the data backup timeout alarm with the minute threshold that was exceeded. Resource
     * ids are resolved in the same way as for failure alarms.
     */
    private void sendDataBackupTimeoutAlarm(DataBackupInnerWrapperTask task, Long thresholdMinutes) {
        log.debug("sendDataBackupTimeoutAlarm, task = {}", task);
        String tenantName = getTenantName(task.getClusterName(), task.getObTenantId());
        Map<String, String> labels = buildLabels(
            "ob_cluster_name", task.getClusterName(),
            "ob_cluster_id", String.valueOf(task.getObClusterId()),
            "tenant_name", tenantName,
            "timeout_minutes_threshold", String.valueOf(thresholdMinutes));
        resolveAndPutBackupResourceIds(labels, task.getClusterName(), task.getObClusterId(), task.getObTenantId());
        sendAlarm("base_backup_timeout", null, labels);
    }

    /**
     * Sends the log backup delay alarm. The tenant label is the tenant white list when one is set,
     * otherwise the tenant name, otherwise ALL_TENANT. Latency is check time minus checkpoint in
     * whole epoch seconds. Example: a checkpoint at 10:00:00 checked at 10:05:30 gives "330".
     */
    private void sendLogBackupDelayAlarm(LogBackupInnerWrapperTask task, Long thresholdSeconds) {
        log.debug("sendLogBackupDelayAlarm, task = {}", task);
        String tenantName;
        if (StringUtils.isEmpty(task.getTenantWhiteList())) {
            tenantName = StringUtils.isEmpty(task.getTenantName()) ? BackupConstants.ALL_TENANT : task.getTenantName();
        } else {
            tenantName = task.getTenantWhiteList();
        }
        Map<String, String> labels = buildLabels(
            "ob_cluster_name", task.getClusterName(),
            "ob_cluster_id", String.valueOf(task.getObClusterId()),
            "tenant_name", tenantName,
            "svr_ip", task.getAgentServerIp(),
            "log_backup_latency", String.format("%d", task.getCheckTime().toEpochSecond()
                - task.getCheckpoint().toEpochSecond()),
            "threshold", String.valueOf(thresholdSeconds),
            "checkpoint", String.valueOf(task.getCheckpoint()),
            "current_time", String.valueOf(task.getCheckTime()));
        // Ids already on the task are used first, and a tenant id is attached only for a specific
        // tenant. The metadata lookup runs only when the cluster id is missing, or a specific
        // tenant has no tenant id. That lookup writes the same keys and overwrites what was put
        // before.
        boolean specificTenant = isSpecificTenant(task.getObTenantId());
        Long tenantId = specificTenant ? task.getTenantId() : null;
        putBackupResourceIds(labels, task.getClusterId(), tenantId, null);
        boolean clusterIdMissing = task.getClusterId() == null;
        boolean tenantIdMissing = specificTenant && tenantId == null;
        if (clusterIdMissing || tenantIdMissing) {
            resolveAndPutBackupResourceIds(labels, task.getClusterName(), task.getObClusterId(), task.getObTenantId());
        }
        sendAlarm("inc_backup_delay", null, labels);
    }

    /**
     * Secondary backup failure alarms carry only the cluster resource id, since the task is
     * cluster-wide.
     */
    private void sendDataSecondaryFailAlarm(DataSecondaryBackupTask task) {
        log.debug("sendDataSecondaryFailAlarm, task = {}", task);
        Map<String, String> labels = buildLabels(
            "ob_cluster_name", task.getClusterName(),
            "ob_cluster_id", String.valueOf(task.getObClusterId()),
            "start_time", String.valueOf(task.getStartTime()),
            "finish_time", String.valueOf(task.getFinishTime()));
        putBackupResourceIds(labels, task.getClusterId(), null, null);
        sendAlarm("base_secondary_backup_fail", null, labels);
    }

    /**
     * Probes every host of every backup/restore service that needs status detection, then stores
     * ONLINE or OFFLINE on every pass. An agent counts as online only if its host is ONLINE and
     * the agent check succeeds; because of && an offline host is never probed. An alarm is sent
     * only when the service wants alarms and the agent is offline, and it is labeled with the host
     * id.
     */
    public void checkAgentStatus() {
        List<BackupRestoreAgentServiceInfo> serviceInfoList =
            backupRestoreService.listAllBackupRestoreServiceInfo();
        serviceInfoList.forEach(serviceInfo -> {
            serviceInfo.getHostList().forEach(backupHost -> {
                if (!backupHost.needToDetectStatus()) {
                    return;
                }
                Host host = hostService.findHost(backupHost.getHostId());
                // The rpc port is the mgragent port found for the host's id and published ports,
                // and it is used for the online check.
                String rpcPort = hostManager.findMgragentPort(host.getId(), host.getPublishPorts());
                AgentMachineInfo agent = AgentMachineInfo.builder()
                    .hostId(backupHost.getHostId())
                    .ip(host.getInnerIpAddress())
                    .sshPort(host.getSshPort().toString())
                    .rpcPort(rpcPort)
                    .agentType(serviceInfo.getAgentType())
                    .build();
                boolean isOnline = host.getStatus() == HostStatus.ONLINE
                    && backupAgentOpsService.checkAgentIsOnline(agent);
                log.info("agent{}, isOnline{}, hostStatus={}", agent, isOnline, host.getStatus());

                backupAgentOpsService.updateAgentStatus(serviceInfo.getId(), agent,
                    isOnline ? AgentStatus.ONLINE : AgentStatus.OFFLINE);

                if (serviceInfo.needToDetectAlarm() && !isOnline) {
                    Map<String, String> labels = buildLabels(
                        "svr_ip", agent.getIp(),
                        "agent_type", agent.getAgentType().getValue());
                    putBackupResourceIds(labels, null, null, agent.getHostId());
                    sendAlarm("backup_process_dead", null, labels);
                }
            });
        });
    }

    /**
     * Checks storage usage for every online strategy with backup enabled, of any mode. This check
     * does not apply the primary-cluster filter used by the task checks. A physical strategy whose
     * independent log storage is a file storage is checked per storage URL, so data and log
     * locations each get their own threshold. Everything else takes the single root storage check.
     * Secondary storage is checked on its own with its own threshold.
     */
    public void checkRootStorageCapacityOverThreshold() {
        List<OcpBackupStrategy> backupStrategyList = backupStrategyService.listAllOnlineStrategies();
        OffsetDateTime endTime = OffsetDateTime.now();
        // A 120-second window with a 60-second step covers about the last two samples of the usage
        // metric.
        OffsetDateTime startTime = endTime.minusSeconds(120L);
        for (OcpBackupStrategy backupStrategy : backupStrategyList) {
            if (!backupStrategy.isBackupEnabled()) {
                log.info("skip checkRootStorageCapacityOverThreshold for {}", backupStrategy.getClusterId());
                continue;
            }
            ObBackupServiceStorageConfig storageConfig = backupStrategy.getObBackupServiceStorageConfig();
            ObBackupStorageBaseInfo logStorage = storageConfig.getLogBackupStorageBaseInfo();
            if (backupStrategy.getBackupMode().isPhysical()
                && storageConfig.getLogStorageMode() == LogStorageMode.INDEPENDENT
                && logStorage != null
                && (logStorage.getBackupStorageType() == BackupStorageType.BACKUP_STORAGE_FILE)
            ) {
                checkPrimaryStorageCapacityOverThreshold(backupStrategy.buildBackupObject(), storageConfig, startTime,
                    endTime);
            } else {
                // logical backup, or physical backup without an independent file log storage
                checkRootStorageCapacityOverThreshold(backupStrategy.buildBackupObject(), storageConfig, startTime,
                    endTime);
            }
            if (backupStrategy.isSecondaryBackupEnabled() && backupStrategy.getObSecondaryBackupConfig() != null) {
                checkRootStorageCapacityOverThreshold(backupStrategy.buildBackupObject(),
                    backupStrategy.getObSecondaryBackupConfig().getStorageConfig(), startTime, endTime);
            }
        }
    }

    /**
     * Unpacks the data storage location and its percentage threshold from the storage config.
     */
    private void checkRootStorageCapacityOverThreshold(OcpBackupObject ocpBackupObject,
        ObBackupServiceStorageConfig storageConfig, OffsetDateTime startTime, OffsetDateTime endTime) {
        checkRootStorageCapacityOverThreshold(ocpBackupObject, storageConfig.getObBackupStorageBaseInfo(),
            storageConfig.getAlarmStoragePercentageThreshold(), startTime, endTime);
    }

    /**
     * Skips with a warning when the storage or the threshold is null. The query is filtered by
     * cluster id, ob cluster id, cluster name, ob tenant id and this storage URL. A null id is
     * sent as the text "null". Results are grouped by storage URL and passed to
     * sendStorageCapacityAlarmIfNeeded.
     */
    private void checkRootStorageCapacityOverThreshold(OcpBackupObject ocpBackupObject,
        ObBackupStorageBaseInfo storageBaseInfo, Long threshold, OffsetDateTime startTime, OffsetDateTime endTime) {
        if (storageBaseInfo == null || threshold == null) {
            log.warn("skip storage capacity alarm because storage or threshold is empty, "
                + "backupObject={}", ocpBackupObject);
            return;
        }
        String storageUrl = storageBaseInfo.getCompleteStorageUrlWithSuffixSplitter();
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_CLUSTER_ID,
            String.valueOf(ocpBackupObject.getClusterId())));
        labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_OB_CLUSTER_ID,
            String.valueOf(ocpBackupObject.getObClusterId())));
        labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_OB_CLUSTER_NAME,
            ocpBackupObject.getClusterName()));
        labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_OB_TENANT_ID,
            String.valueOf(ocpBackupObject.getObTenantId())));
        labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_STORAGE_URL, storageUrl));
        MetricQueryParams params = MetricQueryParams.builder()
            .startTime(startTime)
            .endTime(endTime)
            .metrics(Collections.singletonList(BackupConstants.METRIC_NAME_OF_STORAGE_CAPACITY_USED_PERCENT))
            .groupBy(Lists.newArrayList(BackupConstants.METRIC_LABEL_STORAGE_URL))
            .prometheusLabels(labels)
            .interval(60L)
            .minStep(60L)
            .build();
        List<MetricValues> metricValues = metricService.queryMetrics(params);
        sendStorageCapacityAlarmIfNeeded(ocpBackupObject, storageUrl, threshold, metricValues);
    }

    /**
     * Builds a map from storage URL to threshold for the data and log locations, then runs a
     * single query that leaves out the URL label, so it returns every URL of the backup object.
     * Each result is matched to its URL's threshold, and results for URLs not in the map are
     * ignored.
     */
    private void checkPrimaryStorageCapacityOverThreshold(OcpBackupObject ocpBackupObject,
        ObBackupServiceStorageConfig storageConfig, OffsetDateTime startTime, OffsetDateTime endTime) {
        Map<String, Long> thresholdByStorageUrl = new HashMap<>();
        addStorageThreshold(thresholdByStorageUrl, storageConfig.getObBackupStorageBaseInfo(),
            storageConfig.getAlarmStoragePercentageThreshold());
        addStorageThreshold(thresholdByStorageUrl, storageConfig.getLogBackupStorageBaseInfo(),
            storageConfig.getLogAlarmStoragePercentageThreshold());

        if (thresholdByStorageUrl.isEmpty()) {
            log.warn("skip storage capacity alarm because storage or threshold is empty, "
                + "backupObject={}", ocpBackupObject);
            return;
        }

        // query all storage urls of the backup object, then match each result to its configured threshold
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_CLUSTER_ID,
            String.valueOf(ocpBackupObject.getClusterId())));
        labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_OB_CLUSTER_ID,
            String.valueOf(ocpBackupObject.getObClusterId())));
        labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_OB_CLUSTER_NAME,
            ocpBackupObject.getClusterName()));
        labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_OB_TENANT_ID,
            String.valueOf(ocpBackupObject.getObTenantId())));
        MetricQueryParams params = MetricQueryParams.builder()
            .startTime(startTime)
            .endTime(endTime)
            .metrics(Collections.singletonList(BackupConstants.METRIC_NAME_OF_STORAGE_CAPACITY_USED_PERCENT))
            .groupBy(Lists.newArrayList(BackupConstants.METRIC_LABEL_STORAGE_URL))
            .prometheusLabels(labels)
            .interval(60L)
            .minStep(60L)
            .build();
        List<TopMetricValues> metricValues = metricService.queryMetricsWithLabel(params);
        for (TopMetricValues values : metricValues) {
            // The storage URL is read from the result's group-by label and cast to String. It is
            // used both as the key into the threshold map and as the alarm label.
            String storageUrl = (String) values.get(BackupConstants.METRIC_LABEL_STORAGE_URL);
            Long threshold = thresholdByStorageUrl.get(storageUrl);
            if (threshold != null) {
                sendStorageCapacityAlarmIfNeeded(ocpBackupObject, storageUrl, threshold, values.getData());
            }
        }
    }

    /**
     * Adds one location's threshold and ignores a null storage or a null threshold. When data and
     * log share a URL, merge keeps the smaller threshold. Example: data 80 and log 70 on the same
     * URL store 70.
     */
    private void addStorageThreshold(Map<String, Long> thresholdByStorageUrl, ObBackupStorageBaseInfo storage,
        Long threshold) {
        if (storage == null || threshold == null) {
            return;
        }
        thresholdByStorageUrl.merge(storage.getCompleteStorageUrlWithSuffixSplitter(), threshold, Math::min);
    }

    /**
     * Scans the samples and sends one alarm for the first value at or above the threshold, then
     * stops, so each call yields at most one alarm per storage URL. Example: with threshold 80 and
     * samples 78.5 then 81.2, one alarm is sent with value 81.2.
     */
    private void sendStorageCapacityAlarmIfNeeded(OcpBackupObject ocpBackupObject, String storageUrl, Long threshold,
        List<MetricValues> metricValues) {
        for (MetricValues values : metricValues) {
            Double percent = values.getValueByMetric(BackupConstants.METRIC_NAME_OF_STORAGE_CAPACITY_USED_PERCENT);
            if (percent.compareTo(Double.valueOf(threshold)) < 0) {
                continue;
            }
            log.warn("The capacity of the backup root folder [{}] is over threshold, "
                + "used percent:[{}] >= threshold:[{}]", storageUrl, percent, threshold);
            String type = "backup_storage_capacity_over_threshold";
            Map<String, String> alarmLabels = buildLabels(
                "ob_cluster_name", ocpBackupObject.getClusterName(),
                "ob_cluster_id", String.valueOf(ocpBackupObject.getObClusterId()),
                "storage_url", storageUrl,
                "value", String.valueOf(percent),
                "threshold", String.valueOf(threshold));
            putBackupResourceIds(alarmLabels, ocpBackupObject.getClusterId(), null, null);
            sendAlarm(type, null, alarmLabels);
            break;
        }
    }

    /**
     * Handles strategies whose cluster no longer exists. It removes their backup schedule task
     * definitions, for the physical, logical and both secondary template factories, and then the
     * clean-data definitions, logging any removed ids. For tenant-dimension strategies it also
     * deletes the strategy and its storage config by storage id; strategies of other dimensions
     * are kept.
     */
    public void checkOfflineCluster() {
        List<OcpBackupStrategy> backupStrategyList = backupStrategyService.listAllStrategiesIncludingOfflineClusters();
        for (OcpBackupStrategy backupStrategy : backupStrategyList) {
            if (!backupOcpMetaDaoManager.isClusterExist(backupStrategy.getClusterId())) {
                String clusterName = backupStrategy.getClusterName();
                Long clusterId = backupStrategy.getClusterId();
                Long obTenantId = backupStrategy.getObTenantId();
                List<Long> taskScheduleIdList = new ArrayList<>();
                taskScheduleIdList.addAll(backupOcpTaskManager.removeExistTaskDefinition(clusterName, clusterId,
                    obTenantId, "BackupSchedulePhysicalTemplateFactory",
                    "BackupScheduleLogicalTemplateFactory",
                    "BackupSchedulePhysicalDataWithSecondaryTemplateFactory",
                    "BackupSchedulePhysicalLogSecondaryTemplateFactory"));
                taskScheduleIdList.addAll(backupOcpTaskManager.removeExistTaskDefinition(clusterName, clusterId,
                    obTenantId, "BackupScheduleCleanDataTemplateFactory"));
                if (CollectionUtils.isNotEmpty(taskScheduleIdList)) {
                    log.info("clean offline cluster schedule task {}, clusterName={}, clusterId={}",
                        taskScheduleIdList, backupStrategy.getClusterName(), clusterId);
                }
                if (BackupDimension.TENANT == backupStrategy.getBackupDimension()) {
                    backupStrategyService.deleteByStrategyId(backupStrategy.getId());
                    backupStorageConfigService.deleteById(
                        backupStrategy.getObBackupServiceStorageConfig().getStorageId());
                    log.info("delete tenant backup strategy {}", backupStrategy);
                }
            }
        }
    }

    /**
     * Null, SYS_TENANT_ID and 0 mean the whole cluster and map to ALL_TENANT; this condition is
     * exactly the negation of isSpecificTenant. Any other id is looked up by cluster name and ob
     * tenant id, and the tenant's name is returned.
     */
    private String getTenantName(String clusterName, Long obTenantId) {
        String tenantName;
        if (obTenantId == null || BackupConstants.SYS_TENANT_ID.equals(obTenantId) || Long.valueOf(0L).equals(obTenantId)) {
            tenantName = BackupConstants.ALL_TENANT;
        } else {
            ObTenantEntity tenant = backupOcpMetaDaoManager.getTenantByClusterNameAndObTenantId(clusterName, obTenantId);
            tenantName = tenant.getName();
        }
        return tenantName;
    }

    /**
     * Adds cluster and tenant resource ids found through metadata. It does nothing without a
     * cluster name and an ob cluster id, or when no cluster matches. A tenant id is added only for
     * a specific tenant that is found. Exceptions are logged, and the alarm still goes out with
     * whatever labels it already has.
     */
    private void resolveAndPutBackupResourceIds(Map<String, String> labels, String clusterName, Long obClusterId,
        Long obTenantId) {
        if (StringUtils.isEmpty(clusterName) || obClusterId == null) {
            return;
        }
        try {
            Optional<ObClusterEntity> clusterOptional =
                backupOcpMetaDaoManager.getClusterByObClusterIdAndName(obClusterId, clusterName);
            if (!clusterOptional.isPresent()) {
                return;
            }
            ObClusterEntity cluster = clusterOptional.get();
            Long tenantId = null;
            if (isSpecificTenant(obTenantId)) {
                tenantId = backupOcpMetaDaoManager.getTenantOptional(cluster.getId(), obTenantId)
                    .map(ObTenantEntity::getId)
                    .orElse(null);
            }
            putBackupResourceIds(labels, cluster.getId(), tenantId, null);
        } catch (Exception e) {
            log.warn("resolve backup alarm resource failed, clusterName={}, obClusterId={}, obTenantId={}",
                clusterName, obClusterId, obTenantId, e);
        }
    }

    /**
     * Null arguments add nothing, so callers can pass only the ids they know. A later call
     * overwrites the same keys.
     */
    private void putBackupResourceIds(Map<String, String> labels, Long clusterId, Long tenantId, Long hostId) {
        if (clusterId != null) {
            labels.put("__ob_cluster.id", String.valueOf(clusterId));
        }
        if (tenantId != null) {
            labels.put("__ob_tenant.id", String.valueOf(tenantId));
        }
        if (hostId != null) {
            labels.put("__host.id", String.valueOf(hostId));
        }
    }

    /**
     * True only for a real tenant id: not null, not SYS_TENANT_ID and not 0. Those three values
     * stand for the whole cluster.
     */
    private boolean isSpecificTenant(Long obTenantId) {
        return obTenantId != null
            && !BackupConstants.SYS_TENANT_ID.equals(obTenantId)
            && !Long.valueOf(0L).equals(obTenantId);
    }

    /**
     * Reads the arguments as alternating key/value pairs. The pair count is pairs.length / 2
     * rounded down, so a trailing key without a value is ignored. Example: five arguments give two
     * entries. Null values are stored as they are.
     */
    private Map<String, String> buildLabels(String... pairs) {
        Map<String, String> labels = new HashMap<>();
        for (int i = 0; i < pairs.length / 2; i++) {
            labels.put(pairs[2 * i], pairs[2 * i + 1]);
        }
        return labels;
    }

    /**
     * Catches Exception only. An Error thrown by a check escapes and ends the current
     * detectBackupAlarms run before the remaining checks.
     */
    private void checkWithTryCatch(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Runs at a fixed rate set by the interval property, falling back to INTERVAL_SECONDS, with
     * the first run 30 seconds after startup. The DistributedLock annotation names the lock and
     * gives it 90-second and 30-second bounds.
     */
    @Scheduled(
            fixedRateString = "${ocp.backup.detect-backup-alarms.interval.seconds:" + INTERVAL_SECONDS + "}",
            initialDelay = 30,
            timeUnit = TimeUnit.SECONDS)
    @DistributedLock(name = "BackupAlarmCheckSchedule", lockAtMostFor = 90, lockAtLeastFor = 30)
    public void detectBackupAlarms() {
        log.info("Backup alarm check schedule.");
        // Checks run one after another in this order. The offline cluster cleanup runs last, so
        // earlier checks in the same run still see the tenant strategies it deletes.
        checkWithTryCatch(this::checkDataBackupFail);
        checkWithTryCatch(this::checkLogBackupDelay);
        checkWithTryCatch(this::checkDataBackupTimeout);
        checkWithTryCatch(this::checkTooLongNoSuccessfulDataBackup);
        checkWithTryCatch(this::checkDataSecondaryBackupFail);
        checkWithTryCatch(this::checkAgentStatus);
        checkWithTryCatch(this::checkRootStorageCapacityOverThreshold);
        checkWithTryCatch(this::checkOfflineCluster);
    }
}
