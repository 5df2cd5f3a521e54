/*
 * Turns backup, restore, cleanup and agent-maintenance requests into work for the task engine.
 * Recurring work becomes definitions in TaskDefinitionManager, and one-off work becomes manual
 * instances in TaskInstanceManager. Schedule submissions derive a cron expression first. They then
 * delete existing definitions of the same template family whose arguments hold the same
 * obClusterName, cluster id and tenant id, and create a fresh user-triggered definition, so
 * resubmitting replaces a schedule instead of adding one. Manual submissions chain task nodes into
 * a linear template and hand it a Context of string values, some of them JSON. Startup hooks
 * create or realign system-wide schedules and turn legacy backup configurations into schedule
 * definitions.
 */
package com.veldevel.ocp.backup.internal.task;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.enums.RestoreObjectType;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.entity.OcpBackupConfigInfoEntity;
import com.veldevel.ocp.backup.entity.OcpBackupSamplingInspectEntity;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupHostOpsType;
import com.veldevel.ocp.backup.enums.BackupScheduleMode;
import com.veldevel.ocp.backup.enums.BackupTaskType;
import com.veldevel.ocp.backup.enums.CustomBackupType;
import com.veldevel.ocp.backup.enums.ObDataType;
import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleConfig;
import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleMode;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.agent.BackupRestoreAgentService;
import com.veldevel.ocp.backup.internal.enums.BackupTaskTriggerType;
import com.veldevel.ocp.backup.internal.enums.InstallMode;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupConfigInfoDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupSamplingInspectDao;
import com.veldevel.ocp.backup.internal.operation.BackupStorageConverter;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupTaskService;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupTriggerInfo;
import com.veldevel.ocp.backup.internal.task.agent.DeleteAgentTask;
import com.veldevel.ocp.backup.internal.task.agent.GenerateConfigFileTask;
import com.veldevel.ocp.backup.internal.task.agent.InstallAgentTask;
import com.veldevel.ocp.backup.internal.task.agent.StartAgentTask;
import com.veldevel.ocp.backup.internal.task.agent.StopAgentTask;
import com.veldevel.ocp.backup.internal.task.agent.UninstallAgentTask;
import com.veldevel.ocp.backup.internal.task.agent.UpdateAgentTask;
import com.veldevel.ocp.backup.internal.task.schedule.ActivateStandbyTenantTask;
import com.veldevel.ocp.backup.internal.task.schedule.CalculateDataSetSizeTask;
import com.veldevel.ocp.backup.internal.task.schedule.CheckDataBackupReadyTask;
import com.veldevel.ocp.backup.internal.task.schedule.CreateResourcePoolTask;
import com.veldevel.ocp.backup.internal.task.schedule.CreateTargetDatabaseTask;
import com.veldevel.ocp.backup.internal.task.schedule.DeleteAuxiliaryTenantResourceTask;
import com.veldevel.ocp.backup.internal.task.schedule.SetDynamicPartitionTask;
import com.veldevel.ocp.backup.internal.task.schedule.SetRestoreTenantConfigTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartClusterCompactTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartDataBackupTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartLogBackupTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartRestoreTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartTDEKeyBackupTask;
import com.veldevel.ocp.backup.internal.task.schedule.StopLogBackupTask;
import com.veldevel.ocp.backup.internal.task.schedule.UpgradeJobTask;
import com.veldevel.ocp.backup.internal.task.schedule.WaitAuxiliaryTenantDeletedTask;
import com.veldevel.ocp.backup.internal.task.schedule.WaitDataBackupSuccessTask;
import com.veldevel.ocp.backup.internal.task.schedule.WaitLogBackupCheckpointTask;
import com.veldevel.ocp.backup.internal.task.schedule.WaitRestoreSuccessTask;
import com.veldevel.ocp.backup.internal.task.schedule.WaitRestoreTenantNormalTask;
import com.veldevel.ocp.backup.internal.task.schedule.WaitTableRestoreSuccessTask;
import com.veldevel.ocp.backup.internal.utils.BackupContextUtils;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.request.BackupRestoreAgentParam;
import com.veldevel.ocp.backup.model.dto.request.BackupScheduleParam;
import com.veldevel.ocp.backup.model.dto.request.CleanDataScheduleParam;
import com.veldevel.ocp.backup.model.dto.request.SecondaryBackupCleanScheduleParam;
import com.veldevel.ocp.backup.model.dto.request.SecondaryBackupScheduleParam;
import com.veldevel.ocp.backup.model.task.PhysicalUpdateLogBackupTaskParam;
import com.veldevel.ocp.backup.utils.BackupCryptoUtils;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.distributed.lock.LockKeys;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.exception.UnsupportedMethodException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionGroup;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.manager.TaskDefinitionManager;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.CreateTaskRequest;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.model.UpdateTaskRequest;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.iam.user.UserService;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Keeps no per-call state in fields. Every method works only from its arguments, the injected
 * services and the configured clean-log cron.
 */
@Service
@Slf4j
public class BackupOcpTaskManager {

    /**
     * Template names under which definitions are stored. Lookups, removal and matching all search
     * by these exact strings, so changing a value stops existing persisted definitions from being
     * found under it.
     */
    private static final String LOGICAL_DATA_BACKUP_TEMPLATE = "BackupScheduleLogicalTemplateFactory";
    private static final String PHYSICAL_DATA_TEMPLATE = "BackupSchedulePhysicalTemplateFactory";
    /**
     * Treated as one family with PHYSICAL_DATA_TEMPLATE when old definitions are removed; see
     * buildRemoveTemplateNameArray.
     */
    private static final String PHYSICAL_DATA_WITH_SECONDARY_TEMPLATE =
            "BackupSchedulePhysicalDataWithSecondaryTemplateFactory";
    private static final String PHYSICAL_LOG_SECONDARY_TEMPLATE = "BackupSchedulePhysicalLogSecondaryTemplateFactory";
    private static final String CLEAN_DATA_TEMPLATE = "BackupScheduleCleanDataTemplateFactory";
    private static final String CLEAN_SECONDARY_BACKUP_TEMPLATE = "CleanPhysicalSecondaryBackupForOb4xTemplateFactory";
    /**
     * Definitions under this template are identified by the strategyId in their arguments, not by
     * the cluster and tenant key used for the other user templates.
     */
    private static final String SAMPLING_INSPECT_RESTORE_TEMPLATE = "BackupScheduleSamplingInspectTemplateFactory";
    /**
     * System-wide template expected to hold a single definition; it is created with empty
     * arguments and only its rule is ever updated here.
     */
    private static final String BACKUP_COLLECT_TEMPLATE = "BackupScheduleCollectTemplateFactory";
    private static final String CLEAN_EXPIRED_LOGS_TEMPLATE = "BackupScheduleCleanLogTemplateFactory";

    /**
     * Six-field cron with seconds first. The default fires daily at 00:00:00.
     * registerCleanLogTaskSchedule copies a changed value onto the existing definition.
     */
    @Value("${ocp.backup.clean-expired-logs.cron:0 0 0 * * *}")
    private String cleanExpiredLogsCron;

    @Autowired
    private OcpBackupConfigInfoDao ocpBackupConfigInfoDao;

    /**
     * Resolves clusters and tenants from the meta store by name or id for context building and
     * legacy registration.
     */
    @Autowired
    private BackupOcpMetaDaoManager backupConfigService;

    @Autowired
    private HostService hostService;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private UserService userService;

    /**
     * Supplies backup service info for agent operations and performs the agent configuration
     * upgrade at startup.
     */
    @Autowired
    private BackupRestoreAgentService backupRestoreService;

    /**
     * Converts request objects into the Argument or Context maps that definitions and manual
     * instances carry.
     */
    @Autowired
    private BackupContextUtils backupContextUtils;

    @Autowired
    private OcpBackupSamplingInspectDao ocpBackupSamplingInspectDao;

    /**
     * Used only in registerAutomatically, to serialize the agent configuration upgrade under a
     * global key.
     */
    @Autowired
    private LockManager lockManager;

    @Autowired
    private TaskDefinitionManager taskDefinitionManager;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private TaskService taskService;

    @Autowired
    private PhysicalBackupTaskService physicalBackupTaskService;

    /**
     * Logical backups ignore the secondary flag. Physical backups use the combined
     * data-and-secondary template when the flag is true. Of the public submits, only the
     * two-parameter data backup submit passes true.
     */
    private String buildTemplate(BackupMode backupMode, boolean secondaryBackupEnabled) {
        if (backupMode.isLogical()) {
            return LOGICAL_DATA_BACKUP_TEMPLATE;
        } else {
            if (secondaryBackupEnabled) {
                return PHYSICAL_DATA_WITH_SECONDARY_TEMPLATE;
            }
            return PHYSICAL_DATA_TEMPLATE;
        }
    }

    /**
     * Gives the same result as buildTemplate with the flag false.
     */
    private String buildDefaultTemplate(BackupMode backupMode) {
        if (backupMode.isLogical()) {
            return LOGICAL_DATA_BACKUP_TEMPLATE;
        }
        return PHYSICAL_DATA_TEMPLATE;
    }

    /**
     * Builds the cron from the schedule time and the day keys of getDayAndDataBackupModelMap, then
     * registers the definition through the delete-then-create path. Only the map keys are read
     * here, not the per-day modes.
     */
    private Long submitBackupScheduleTask(BackupScheduleParam scheduleParam, Argument argument, String templateName) {
        Map<String, DataBackupMode> timeSet = scheduleParam.getDayAndDataBackupModelMap();
        // Stays empty when the mode is neither WEEK nor MONTH, and the empty string is still
        // handed to registration.
        String cronExpr = "";

        // java.sql.Time prints as hh:mm:ss. Parsing and reformatting rearranges it into the
        // SS_MM_HH_CRON_FORMAT layout, which fills the leading time part of CRON_EXPR.
        SimpleDateFormat sdfSrc = new SimpleDateFormat(BackupConstants.HH_MM_SS_FORMAT);
        try {
            Date scheduleTime = sdfSrc.parse(scheduleParam.getScheduleTime().toString());
            SimpleDateFormat sdfDest = new SimpleDateFormat(BackupConstants.SS_MM_HH_CRON_FORMAT);
            String timeStr = sdfDest.format(scheduleTime);
            // Day keys are strings and must parse as integers. A non-numeric key throws
            // NumberFormatException, which the catch below reports with the same schedule-time
            // error code.
            List<Integer> dayList = new ArrayList<>();
            for (String day : timeSet.keySet()) {
                dayList.add(Integer.valueOf(day));
            }
            // Weekly mode puts "?" in the day-of-month slot and the joined days last, so keys "2"
            // and "5" yield "2,5" there. The join order follows the map's key iteration order.
            if (BackupScheduleMode.WEEK == scheduleParam.getBackupScheduleMode()) {
                cronExpr = String.format(BackupConstants.CRON_EXPR, timeStr, "?", "*",
                        StringUtils.join(dayList, ","));
            } else if (BackupScheduleMode.MONTH == scheduleParam.getBackupScheduleMode()) {
                // Monthly mode puts the days in the day-of-month slot and "?" in day-of-week,
                // because Quartz-style cron requires one of the two to be "?".
                cronExpr = String.format(BackupConstants.CRON_EXPR, timeStr,
                        StringUtils.join(dayList, ","), "*", "?");
            }
        } catch (Exception e) {
            // Any failure in the block is logged with its stack trace and rethrown as
            // UnexpectedException carrying the raw time text and the expected pattern.
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_SCHEDULE_TIME_FORMAT_ERROR,
                    new Object[] {scheduleParam.getScheduleTime().toString(), BackupConstants.HH_MM_SS_FORMAT});
        }
        log.info("backup schedule cron expression = {}", cronExpr);
        // The tenant id is passed as the param holds it, without checking the backup dimension.
        String clusterName = scheduleParam.getOcpBackupObject().getClusterName();
        Long clusterId = scheduleParam.getOcpBackupObject().getClusterId();
        Long obTenantId = scheduleParam.getOcpBackupObject().getObTenantId();
        String taskName = "Start the backup task on schedule";
        return registerScheduleTask(clusterName, clusterId, obTenantId, taskName, templateName, argument, cronExpr);
    }

    /**
     * Plain data backup schedule: the argument comes from scheduleParam alone, and the template
     * never includes secondary backup.
     */
    public Long submitBackupScheduleTask(BackupScheduleParam scheduleParam) {
        Argument argument = backupContextUtils.convertToContext(scheduleParam);
        return submitBackupScheduleTask(scheduleParam, argument, buildDefaultTemplate(scheduleParam.getBackupMode()));
    }

    /**
     * Data backup plus secondary backup in one definition. The secondary context built from the
     * unified configs and storage is merged into the backup argument before registration.
     */
    public Long submitBackupScheduleTask(BackupScheduleParam scheduleParam,
            SecondaryBackupScheduleParam secondaryScheduleParam) {
        Argument backupArgument = backupContextUtils.convertToContext(scheduleParam);

        Context secondaryBackupContext =
                backupContextUtils.covertToSecondaryBackupContext(secondaryScheduleParam.getOcpBackupObject(),
                        secondaryScheduleParam.getUnifiedBackupScheduleConfigs(),
                        secondaryScheduleParam.getObBackupStorageBaseInfo());
        // Clashing keys are resolved by mergeWithOverrideLocalStrategy's override rule.
        backupArgument.mergeWithOverrideLocalStrategy(secondaryBackupContext);
        return submitBackupScheduleTask(scheduleParam, backupArgument,
                buildTemplate(scheduleParam.getBackupMode(), true));
    }

    /**
     * Schedules secondary backup of logs on its own definition. Only the first enabled LOG entry
     * among the unified configs decides the frequency.
     */
    public Long submitPhysicalLogSecondaryBackupScheduleTask(SecondaryBackupScheduleParam scheduleParam) {
        Argument argument = backupContextUtils.covertToSecondaryBackupContext(scheduleParam.getOcpBackupObject(),
                scheduleParam.getUnifiedBackupScheduleConfigs(), scheduleParam.getObBackupStorageBaseInfo());

        String template = PHYSICAL_LOG_SECONDARY_TEMPLATE;
        String cronExpr = "";
        Optional<UnifiedBackupScheduleMode> first = scheduleParam.getUnifiedBackupScheduleConfigs()
            .stream()
            .filter(conf -> conf.getDataType() == ObDataType.LOG && conf.isEnabled())
            .map(UnifiedBackupScheduleConfig::getScheduleMode)
            .findFirst();
        // Returns null without deleting or creating anything when no enabled LOG entry exists, so
        // callers must accept a null id.
        if (!first.isPresent()) {
            return null;
        }
        // ONCE_A_DAY fires at 04:00:00 and 16:00:00. ONCE_AN_HOUR fires at minute 0 and minute 30
        // of every hour. Any other mode throws UnsupportedMethodException before old definitions
        // are touched.
        if (first.get() == UnifiedBackupScheduleMode.ONCE_A_DAY) {
            cronExpr = "0 0 4,16 * * ?";
        } else if (first.get() == UnifiedBackupScheduleMode.ONCE_AN_HOUR) {
            cronExpr = "0 0/30 * * * ?";
        } else {
            throw new UnsupportedMethodException();
        }
        String clusterName = scheduleParam.getOcpBackupObject().getClusterName();
        Long clusterId = scheduleParam.getOcpBackupObject().getClusterId();
        // Cluster-dimension objects register with a null tenant id, so old definitions are matched
        // against a null tenant entry.
        Long obTenantId = BackupDimension.TENANT == scheduleParam.getOcpBackupObject().getBackupDimension()
                ? scheduleParam.getOcpBackupObject().getObTenantId()
                : null;
        String taskName = "Start the secondary backup task on schedule";
        return registerScheduleTask(clusterName, clusterId, obTenantId, taskName, template, argument, cronExpr);
    }

    /**
     * Builds the argument by hand instead of through backupContextUtils. CLUSTER_ID holds the id
     * of the primary cluster found by name in the meta store, and OB_CLUSTER_ID holds the param's
     * cluster id.
     */
    public Long submitCleanDataScheduleTask(CleanDataScheduleParam paramDo) {
        Argument argument = new Argument();
        argument.put(ContextKey.CLUSTER_ID.getValue(),
                String.valueOf(backupConfigService.getPrimaryClusterByName(paramDo.getObClusterName()).getId()));
        argument.put(ContextKey.OB_CLUSTER_ID.getValue(), String.valueOf(paramDo.getClusterId()));
        argument.put("obClusterName", paramDo.getObClusterName());
        // Every value is stored as a string; for example, a retention of 7 days becomes "7".
        argument.put("scheduleTime", paramDo.getCleanScheduleTriggerTime().toString());
        argument.put("dataRetentionDays", String.valueOf(paramDo.getDataRetentionDays()));
        argument.put("storageUri", paramDo.getStorageUri());
        argument.put("serviceName", paramDo.getServiceName());

        String cronExpr = generateCronExprEveryDay(paramDo.getCleanScheduleTriggerTime());

        String clusterName = paramDo.getObClusterName();
        Long clusterId = paramDo.getClusterId();
        String taskName = "Clean expired data files on schedule";
        // Registered without a tenant id, so only definitions whose tenant entry compares equal to
        // null are replaced.
        return registerScheduleTask(clusterName, clusterId, null, taskName, CLEAN_DATA_TEMPLATE, argument, cronExpr);
    }

    /**
     * Schedules cleanup of secondary backups. The argument comes from backupContextUtils, and the
     * tenant id is kept only for tenant-dimension objects.
     */
    public Long submitCleanSecondaryBackupScheduleTaskForOb4x(SecondaryBackupCleanScheduleParam param) {
        OcpBackupObject backupObject = param.getOcpBackupObject();
        Argument argument = backupContextUtils.convertToCleanSecondaryBackupContext(param);

        String template = CLEAN_SECONDARY_BACKUP_TEMPLATE;
        // Fixed schedule: 04:00:00 and 16:00:00 every day.
        String cronExpr = "0 0 4,16 * * ?";
        String clusterName = backupObject.getClusterName();
        Long clusterId = backupObject.getClusterId();
        Long obTenantId = backupObject.getBackupDimension().isTenantDimension() ? backupObject.getObTenantId() : null;
        String taskName = "Start the secondary backup clean task on schedule";
        return registerScheduleTask(clusterName, clusterId, obTenantId, taskName, template, argument, cronExpr);
    }

    /**
     * 秒 分钟 时 日 月 周 年（可不填）
     *
     * @param time local time
     * @return cron expression
     */
    private String generateCronExprEveryDay(Time time) {
        // Uses the same parse and reformat as the backup schedule, but with "?" for day-of-month
        // and "*" for month and day-of-week. A time of 02:30:00 therefore fires at that time every
        // day.
        SimpleDateFormat sdfSrc = new SimpleDateFormat(BackupConstants.HH_MM_SS_FORMAT);
        try {
            Date scheduleTime = sdfSrc.parse(time.toString());
            SimpleDateFormat sdfDest = new SimpleDateFormat(BackupConstants.SS_MM_HH_CRON_FORMAT);
            String timeStr = sdfDest.format(scheduleTime);
            return String.format(BackupConstants.CRON_EXPR, timeStr, "?", "*", "*");
        } catch (Exception e) {
            // Malformed time text raises the same schedule-time error as the backup schedule path.
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_SCHEDULE_TIME_FORMAT_ERROR,
                    new Object[] {time.toString(), BackupConstants.HH_MM_SS_FORMAT});
        }
    }

    /**
     * Bypasses registerScheduleTask because the old definition is found by the strategy id in its
     * arguments. That definition is deleted and a new one is created, so resubmitting a strategy
     * replaces its schedule. An entity with a null id deletes nothing.
     */
    public Long submitSamplingInspectRestoreScheduleTask(OcpBackupSamplingInspectEntity inspectEntity) {
        Argument argument = backupContextUtils.convertToContext(inspectEntity);

        String cronExpr = generateCronExprEveryDay(inspectEntity.getTriggerStartTime());
        Optional<TaskDefinition> optional = getSamplingInspectTaskDefinition(inspectEntity.getId());
        optional.ifPresent(taskDefinition -> taskDefinitionManager.deleteTask(taskDefinition.getId()));

        return createScheduleTask("Sampling inspect restore task on schedule", cronExpr,
                SAMPLING_INSPECT_RESTORE_TEMPLATE, argument);
    }

    public String convertToCronExpr(int periodMinutes) {
        long periodHours = Math.max(1L, Math.round(Double.valueOf(periodMinutes) / 60.0));
        return String.format("0 0 */%s * * *", periodHours);
    }

    /**
     * Copies every schedule field of the existing definition, so the update changes only the rule.
     * The arguments object is passed along as the definition holds it.
     */
    public UpdateTaskRequest buildUpdateTaskRequest(TaskDefinition taskDefinition, String cronExpr) {
        return UpdateTaskRequest.builder()
            .taskId(taskDefinition.getId())
            .scheduleRule(cronExpr)
            .scheduleStartTime(taskDefinition.getScheduleStartTime())
            .scheduleEndTime(taskDefinition.getScheduleEndTime())
            .scheduleDurationUnit(taskDefinition.getScheduleDurationUnit())
            .arguments(taskDefinition.getArguments())
            .scheduleType(taskDefinition.getScheduleType())
            .templateName(taskDefinition.getTemplateName())
            .build();
    }

    /**
     * Keeps one system-wide collection schedule. It creates the definition when none exists.
     * Otherwise it rewrites the rule on each existing definition whose rule differs and returns
     * the first definition's id.
     */
    public Long submitBackupCollectScheduleTask(int periodMinutes) {
        List<TaskDefinition> taskDefinitions = taskDefinitionManager.listByTemplateName(BACKUP_COLLECT_TEMPLATE);
        String cronExpr = convertToCronExpr(periodMinutes);
        if (CollectionUtils.isEmpty(taskDefinitions)) {
            return createSystemScheduleTask("Collect backup files size on schedule", cronExpr, BACKUP_COLLECT_TEMPLATE);
        }

        taskDefinitions.forEach(taskDefinition -> {
            // Strings.CS compares case-sensitively and tolerates null, so a stored null rule
            // differs from the computed one and gets rewritten.
            if (!Strings.CS.equals(taskDefinition.getScheduleRule(), cronExpr)) {
                taskDefinitionManager.updateTask(buildUpdateTaskRequest(taskDefinition, cronExpr));
            }
        });

        return taskDefinitions.get(0).getId();
    }

    /**
     * Deletes every definition under the collection template and does nothing when none exist.
     */
    public void removeBackupCollectScheduleTask() {
        List<TaskDefinition> taskDefinitions = taskDefinitionManager.listByTemplateName(BACKUP_COLLECT_TEMPLATE);
        if (CollectionUtils.isEmpty(taskDefinitions)) {
            return;
        }
        taskDefinitions.forEach(taskDefinition -> taskDefinitionManager.deleteTask(taskDefinition.getId()));
    }

    /**
     * Delete-then-create: definitions for the same object and template family are removed before
     * the new definition is created with the given cron and argument.
     */
    private Long registerScheduleTask(String clusterName, Long clusterId, Long obTenantId, String scheduleTaskName,
            String templateName,
            Argument argument, String cronExpr) {
        String[] removeTemplateNameArray = buildRemoveTemplateNameArray(templateName);
        removeExistTaskDefinition(clusterName, clusterId, obTenantId, removeTemplateNameArray);
        return createScheduleTask(scheduleTaskName, cronExpr, templateName, argument);
    }

    /**
     * Physical data templates with and without secondary backup form one family. Switching an
     * object from one to the other removes the old definition instead of leaving both active.
     */
    private String[] buildRemoveTemplateNameArray(String templateName) {
        if (PHYSICAL_DATA_TEMPLATE.equals(templateName) ||
                PHYSICAL_DATA_WITH_SECONDARY_TEMPLATE.equals(templateName)) {
            return new String[] {PHYSICAL_DATA_TEMPLATE, PHYSICAL_DATA_WITH_SECONDARY_TEMPLATE};
        }

        return new String[] {templateName};
    }

    /**
     * Matches on cluster only, using obClusterName and CLUSTER_ID from the definition's arguments.
     * The tenant entry is not examined, so tenant-level definitions of that cluster match too.
     */
    private boolean checkCronDagEqualsUk(Context context, String clusterName, Long clusterId) {
        return StringUtils.equals(context.get("obClusterName"), clusterName) &&
               StringUtils.equals(context.get(ContextKey.CLUSTER_ID.getValue()), String.valueOf(clusterId));
    }

    /**
     * Full match including the tenant. A null tenant id is compared as null, so cluster-level
     * lookups match definitions whose tenant entry this StringUtils treats as equal to null.
     */
    private boolean checkCronDagEqualsUk(Context context,
            String clusterName, Long clusterId, Long obTenantId) {
        return StringUtils.equals(context.get("obClusterName"), clusterName) &&
               StringUtils.equals(context.get(ContextKey.CLUSTER_ID.getValue()), String.valueOf(clusterId)) &&
               StringUtils.equals(context.get(ContextKey.OB_TENANT_ID.getValue()),
                       ObjectUtils.isEmpty(obTenantId) ? null : String.valueOf(obTenantId));
    }

    /**
     * Returns the ids of the deleted definitions, or an empty list when nothing matched. Each
     * match is deleted inside the stream as it is found.
     */
    public List<Long> removeExistTaskDefinition(String clusterName, Long clusterId, Long obTenantId,
            String... templateNames) {
        List<String> templateNameList = Arrays.asList(templateNames);
        List<TaskDefinition> taskDefinitions = taskDefinitionManager.listByTemplateNameIn(templateNameList);
        List<Long> taskIdsList = new ArrayList<>();
        taskDefinitions.stream()
                .filter(task -> checkCronDagEqualsUk(task.getArguments(), clusterName, clusterId, obTenantId))
                .forEach(task -> {
                    taskDefinitionManager.deleteTask(task.getId());
                    taskIdsList.add(task.getId());
                });
        return taskIdsList;
    }

    /**
     * get sampling inspect task definition
     *
     * @param strategyId strategy id
     * @return TaskDefinition entity
     */
    public Optional<TaskDefinition> getSamplingInspectTaskDefinition(Long strategyId) {
        // A null id yields no definition; without this check, strategyId.toString below would
        // throw.
        if (strategyId == null) {
            return Optional.empty();
        }
        List<TaskDefinition> taskDefinitions = taskDefinitionManager.listByTemplateName(
                SAMPLING_INSPECT_RESTORE_TEMPLATE);
        // Compares the stored strategyId text with the id's decimal string, so 42 matches "42".
        // Only the first match is returned.
        Predicate<Context> predicate = (context) -> context != null &&
                                                    context.get("strategyId").equals(strategyId.toString());
        return taskDefinitions.stream().filter(task -> predicate.test(task.getArguments())).findFirst();
    }

    /**
     * Deletes the strategy row first, then its schedule definition if one exists.
     */
    public void removeSamplingInspectStrategy(Long strategyId) {
        ocpBackupSamplingInspectDao.deleteByPrimaryKey(strategyId);
        Optional<TaskDefinition> samplingInspectTaskDefinition = getSamplingInspectTaskDefinition(strategyId);
        samplingInspectTaskDefinition.ifPresent(taskDefinition -> taskDefinitionManager.deleteTask(
                taskDefinition.getId()));
    }

    private List<TaskDefinition> listTemplates(String... taskTemplates) {
        List<String> templateNames = Arrays.asList(taskTemplates);
        return taskDefinitionManager.listByTemplateNameIn(templateNames);
    }

    /**
     * Returns the first definition, in store order, among the given templates that matches cluster
     * name, cluster id and tenant id.
     */
    public Optional<TaskDefinition> getFirstTaskDefinition(String clusterName, Long clusterId, Long obTenantId,
            String... taskTemplates) {
        List<TaskDefinition> taskDefinitions = listTemplates(taskTemplates);
        return taskDefinitions.stream()
                .filter(task -> checkCronDagEqualsUk(task.getArguments(), clusterName, clusterId, obTenantId))
                .findFirst();
    }

    /**
     * Cluster-only variant: tenant-level definitions of the cluster are included.
     */
    public List<TaskDefinition> getMatchTaskDefinitions(String clusterName, Long clusterId, String... taskTemplates) {
        List<TaskDefinition> taskDefinitions = listTemplates(taskTemplates);
        return taskDefinitions.stream()
                .filter(task -> checkCronDagEqualsUk(task.getArguments(), clusterName, clusterId))
                .collect(Collectors.toList());
    }

    /**
     * Tenant-aware variant: a null tenant id limits results to cluster-level definitions.
     */
    public List<TaskDefinition> getMatchTaskDefinitions(String clusterName, Long clusterId, Long obTenantId,
            String... taskTemplates) {
        List<TaskDefinition> taskDefinitions = listTemplates(taskTemplates);
        return taskDefinitions.stream()
                .filter(task -> checkCronDagEqualsUk(task.getArguments(), clusterName, clusterId, obTenantId))
                .collect(Collectors.toList());
    }

    public void enableScheduleTask(long taskDefinitionId) {
        taskDefinitionManager.enableTask(taskDefinitionId);
    }

    public void disableScheduleTask(long taskDefinitionId) {
        this.taskDefinitionManager.disableTask(taskDefinitionId);
    }

    /**
     * Applies the operator to each id in list order, for example this::disableScheduleTask. An
     * exception stops the loop and leaves the later ids untouched.
     */
    public void operateScheduleTask(List<Long> taskDefinitionIds, Consumer<Long> taskOperator) {
        taskDefinitionIds.forEach(taskOperator);
    }

    /**
     * Rejects the request when the deploy precheck fails or the host already runs a manual task.
     * Otherwise it builds a step chain for the operation type and submits it as a manual instance.
     */
    public TaskInstance submitAgentOpsTask(BackupRestoreAgentParam param) {
        // Selects running manual task instances on the same host.
        TaskInstanceQueryParam queryParam = TaskInstanceQueryParam.builder()
                .hostId(param.getHostId())
                .status(TaskState.RUNNING.getValue())
                .type(TaskType.MANUAL)
                .build();

        Host host = hostService.findHost(param.getHostId());
        // The precheck runs before the running-task query, so an occupied host is reported ahead
        // of a busy one.
        preCheckForSubmitAgentOpsTask(host, param.getTaskType(), param.getAgentType());

        // Unpaged query used only for its total count. Any nonzero count rejects the request, and
        // the error reports the id of the first running instance.
        Page<BasicTaskInstance> tasksRunning =
                taskService.listBasicTaskInstances(queryParam, Pageable.unpaged());
        if (tasksRunning.getTotalElements() != 0) {
            // Only one manual task can run on a host at the same time
            throw new UnexpectedException(ErrorCodes.BACKUP_OPS_AGENT_ONE_HOST_IS_RUNNING,
                    new Object[] {tasksRunning.get().findFirst().get().getId()});
        }

        // The service name is looked up for every operation type, but only the upgrade, deploy,
        // push and log-update branches store it as configName.
        String configName = backupRestoreService.getBackupServiceInfoById(param.getServiceId()).getName();

        BackupHostOpsType taskType = param.getTaskType();
        Context context = backupContextUtils.convertToContext(param);

        TemplateBuilder templateBuilder = new TemplateBuilder();
        Template template = null;
        // Upgrade and deploy both use InstallAgentTask and both set configName. installMode,
        // UPGRADE_INSTALL here and NEW_INSTALL in deploy, is the context value that sets the two
        // apart.
        if (BackupHostOpsType.BACKUP_OPS_UPGRADE == taskType) {
            // 1.stop agent.
            // 2.uninstall old rpm
            // 3.install new rpm.
            // 4.generate new config file.
            // 5.start agent.
            // 6.update agent info.
            context.put("installMode", InstallMode.UPGRADE_INSTALL.name());
            Node stopTask = new Node(new StopAgentTask());
            Node uninstallOldRpmTask = new Node(new UninstallAgentTask());
            Node installNewRpmTask = new Node(new InstallAgentTask());
            Node generateConfigFileTask = new Node(new GenerateConfigFileTask());
            Node startTask = new Node(new StartAgentTask());
            Node updateTask = new Node(new UpdateAgentTask());

            // Nodes run in the order they are chained. The agent is stopped before the old package
            // is uninstalled, and the config file is generated before the agent starts.
            template = templateBuilder.name("Upgrade backup restore agent")
                    .andThen(stopTask)
                    .andThen(uninstallOldRpmTask)
                    .andThen(installNewRpmTask)
                    .andThen(generateConfigFileTask)
                    .andThen(startTask)
                    .andThen(updateTask)
                    .build();
            // Adding configName after the template is built is harmless, because the context is
            // handed over only at submission.
            context.put("configName", configName);
        } else if (BackupHostOpsType.BACKUP_OPS_DEPLOY == taskType) {
            // 1.install rpm
            // 2.generate new config file.
            // 3.start agent.
            // 4.update agent info.
            context.put("installMode", InstallMode.NEW_INSTALL.name());
            Node installRpmTask = new Node(new InstallAgentTask());
            Node generateConfigFileTask = new Node(new GenerateConfigFileTask());
            Node startTask = new Node(new StartAgentTask());
            Node updateTask = new Node(new UpdateAgentTask());

            context.put("configName", configName);
            template = templateBuilder.name("Install backup restore agent")
                    .andThen(installRpmTask)
                    .andThen(generateConfigFileTask)
                    .andThen(startTask)
                    .andThen(updateTask)
                    .build();
        } else if (BackupHostOpsType.BACKUP_OPS_RESTART == taskType) {
            // 1.stop agent.
            // 2.start agent.
            // 3.update agent info.
            Node stopTask = new Node(new StopAgentTask());
            Node startTask = new Node(new StartAgentTask());
            Node updateTask = new Node(new UpdateAgentTask());

            // Restart, start and stop keep the existing config file and add neither configName nor
            // installMode to the context.
            template = templateBuilder.name("Restart backup restore agent")
                    .andThen(stopTask)
                    .andThen(startTask)
                    .andThen(updateTask)
                    .build();
        } else if (BackupHostOpsType.BACKUP_OPS_START == taskType) {
            // 1.start agent.
            // 2.update agent info.
            Node startTask = new Node(new StartAgentTask());
            Node updateTask = new Node(new UpdateAgentTask());

            template = templateBuilder.name("Start backup restore agent")
                    .andThen(startTask)
                    .andThen(updateTask)
                    .build();
        } else if (BackupHostOpsType.BACKUP_OPS_STOP == taskType) {
            // 1.stop agent.
            // 2.update agent info.
            Node stopTask = new Node(new StopAgentTask());
            Node updateTask = new Node(new UpdateAgentTask());

            template = templateBuilder.name("Stop backup restore agent")
                    .andThen(stopTask)
                    .andThen(updateTask)
                    .build();
        } else if (BackupHostOpsType.BACKUP_OPS_PUSH == taskType) {
            // 1.stop agent.
            // 2.generate new config file.
            // 3.start agent.
            // 4.update agent info.
            Node stopTask = new Node(new StopAgentTask());
            Node generateConfigFileTask = new Node(new GenerateConfigFileTask());
            Node startTask = new Node(new StartAgentTask());
            Node updateTask = new Node(new UpdateAgentTask());

            // Push regenerates the config file between stop and start, so the agent starts with
            // the new file.
            template = templateBuilder.name("Push backup restore agent config file")
                    .andThen(stopTask)
                    .andThen(generateConfigFileTask)
                    .andThen(startTask)
                    .andThen(updateTask)
                    .build();
            context.put("configName", configName);
        } else if (BackupHostOpsType.BACKUP_OPS_UPDATE_LOG_TASK == taskType) {
            // 1.stop agent.
            // 2.generate new config file.
            // 3.start agent.
            // 4.update agent info.
            // 5.update log backup task.
            context.put("configName", configName);
            Node stopTask = new Node(new StopAgentTask());
            Node generateConfigFileTask = new Node(new GenerateConfigFileTask());
            Node startTask = new Node(new StartAgentTask());
            Node updateTask = new Node(new UpdateAgentTask());
            Node updateLogBackupTask = new Node(new UpdateLogBackupTask());

            // Runs the same chain as push and then ends with UpdateLogBackupTask, the node that
            // submitPhysicalUpdateLogBackupTask runs on its own.
            template = templateBuilder.name("Push backup restore agent config file and update log backup")
                    .andThen(stopTask)
                    .andThen(generateConfigFileTask)
                    .andThen(startTask)
                    .andThen(updateTask)
                    .andThen(updateLogBackupTask)
                    .build();
        } else if (BackupHostOpsType.BACKUP_OPS_UNINSTALL == taskType) {
            // 1.stop agent.
            // 2.uninstall rpm
            // 3.delete agent entity
            Node stopTask = new Node(new StopAgentTask());
            Node uninstallOldRpmTask = new Node(new UninstallAgentTask());
            Node deleteAgentTask = new Node(new DeleteAgentTask());

            // Uninstall ends with DeleteAgentTask instead of UpdateAgentTask, removing the agent
            // record rather than refreshing it.
            template = templateBuilder.name("Delete backup restore agent")
                    .andThen(stopTask)
                    .andThen(uninstallOldRpmTask)
                    .andThen(deleteAgentTask)
                    .build();
        }

        // A type matched by none of the branches leaves template null when it reaches submission.
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Chains a full backup-now run and returns the new instance id.
     */
    public Long submitPhysicalBackupNowTask(BackupNowParam backupNowParam, OcpBackupObject ocpBackupObject) {
        Node startLogBackupTask = new Node(new StartLogBackupTask());
        Node clusterCompactTask = new Node(new StartClusterCompactTask());
        Node checkDataBackupTask = new Node(new CheckDataBackupReadyTask());
        Node dataBackupTask = new Node(new StartDataBackupTask());
        Node waitBackupFinishTask = new Node(new WaitDataBackupSuccessTask());
        Node waitLogBackupCheckpointTask = new Node(new WaitLogBackupCheckpointTask());
        Node startTdeKeyBackupTask = new Node(new StartTDEKeyBackupTask());
        Node stopLogBackupTask = new Node(new StopLogBackupTask());
        Node calculateSizeTask = new Node(new CalculateDataSetSizeTask());

        // Log backup starts first, followed by compaction, the readiness check, the data backup
        // and its wait, a wait for the log checkpoint and the TDE key backup. Stopping log backup
        // and size calculation come last.
        Template template = new TemplateBuilder()
                .name("Backup now")
                .andThen(startLogBackupTask)
                .andThen(clusterCompactTask)
                .andThen(checkDataBackupTask)
                .andThen(dataBackupTask)
                .andThen(waitBackupFinishTask)
                .andThen(waitLogBackupCheckpointTask)
                .andThen(startTdeKeyBackupTask)
                .andThen(stopLogBackupTask)
                .andThen(calculateSizeTask)
                .build();

        Context context = backupContextUtils.convertToContext(backupNowParam, ocpBackupObject);
        // Flags are stored as "true" or "false" text. keepLogRunningAfterBackup mirrors
        // isKeepLogRunning, while the stop-log-backup node stays in the chain either way.
        context.put("startLogBackup", Boolean.TRUE.toString());
        context.put("checkBeforeDataBackup", Boolean.TRUE.toString());
        context.put("triggerType", BackupTaskTriggerType.BACKUP_NOW.name());
        context.put("keepLogRunningAfterBackup",
                Boolean.valueOf(backupNowParam.isKeepLogRunning()).toString());

        return taskInstanceManager.submitManualTask(template, context).getId();
    }

    /**
     * Synchronous variant that creates no task instance. It hands trigger info with async set to
     * false directly to physicalBackupTaskService, with the destination formatted from the
     * request's storage as a DATA destination.
     */
    public void submitSyncPhysicalBackupNowTask(BackupNowParam backupNowParam,
            OcpBackupObject ocpBackupObject) {
        DataBackupTriggerInfo dataBackupTriggerInfo = DataBackupTriggerInfo.builder().
                backupDimension(ocpBackupObject.getBackupDimension()).
                dataBackupMode(backupNowParam.getDataBackupMode()).
                triggerType(BackupTaskTriggerType.BACKUP_NOW).
                backupDest(BackupStorageConverter.formatBackupStorage(backupNowParam.
                        getObBackupServiceStorageConfig().getObBackupStorageBaseInfo(), CustomBackupType.DATA, true))
                .async(false)
                .build();
        physicalBackupTaskService.triggerDataBackup(ocpBackupObject, dataBackupTriggerInfo);
    }

    /**
     * Single-step chain. The storage info and the extra params go into the context as JSON strings
     * under storageBaseInfo and storageExtParam.
     */
    public Long submitPhysicalUpdateLogBackupTask(OcpBackupObject ocpBackupObject,
            ObBackupStorageBaseInfo obBackupStorageBaseInfo, PhysicalUpdateLogBackupTaskParam param) {
        Node updateLogBackupTask = new Node(new UpdateLogBackupTask());
        Template template = new TemplateBuilder()
                .name("Update log backup")
                .andThen(updateLogBackupTask)
                .build();

        Context context = new Context();
        backupContextUtils.setContextFromOcpBackupObject(context, ocpBackupObject);
        context.put("storageBaseInfo", JsonUtils.unsafeToJson(obBackupStorageBaseInfo));
        context.put("storageExtParam", JsonUtils.unsafeToJson(param));
        return taskInstanceManager.submitManualTask(template, context).getId();
    }

    /**
     * Picks a step chain by trigger type, version and restore object type. It then submits the
     * chain with a context holding the target cluster, tenant name, storage JSON and the full
     * restore info as JSON.
     */
    public Long submitPhysicalRestoreTask(OcpBackupObject ocpBackupObject,
            RestoreTenantInfo restoreTenantInfo) {

        TemplateBuilder templateBuilder = new TemplateBuilder();

        // Sampling inspection always takes the three-step chain, whatever the version or object
        // type.
        if (restoreTenantInfo.getTriggerType().isSamplingInspectType()) {
            templateBuilder.name("Sampling inspect restore");

            Node createResourcePoolTask = new Node(new CreateResourcePoolTask());
            Node startRestoreTask = new Node(new StartRestoreTask());
            Node waitRestoreSuccessTask = new Node(new WaitRestoreSuccessTask());
            templateBuilder
                    .andThen(createResourcePoolTask)
                    .andThen(startRestoreTask)
                    .andThen(waitRestoreSuccessTask);
        } else if (ObSdkUtils.versionAfter(ocpBackupObject.getObVersion(), "4.0.0.0")) {
            // The tenant restore chain waits for restore success and a normal tenant state. It
            // then activates the standby tenant, upgrades jobs, applies tenant config and sets
            // dynamic partitions, in that order.
            if (RestoreObjectType.TENANT == restoreTenantInfo.getRestoreObjectType()) {
                templateBuilder.name("Common restore");
                Node createResourcePoolTask = new Node(new CreateResourcePoolTask());
                Node startRestoreTask = new Node(new StartRestoreTask());
                Node waitRestoreSuccessTask = new Node(new WaitRestoreSuccessTask());
                Node waitRestoreTenantNormalTask = new Node(new WaitRestoreTenantNormalTask());
                Node activateStandbyTenantTask = new Node(new ActivateStandbyTenantTask());
                Node upgradeJobTask = new Node(new UpgradeJobTask());
                Node setRestoreTenantConfigTask = new Node(new SetRestoreTenantConfigTask());
                Node setDynamicPartitionTask = new Node(new SetDynamicPartitionTask());
                templateBuilder
                        .andThen(createResourcePoolTask)
                        .andThen(startRestoreTask)
                        .andThen(waitRestoreSuccessTask)
                        .andThen(waitRestoreTenantNormalTask)
                        .andThen(activateStandbyTenantTask)
                        .andThen(upgradeJobTask)
                        .andThen(setRestoreTenantConfigTask)
                        .andThen(setDynamicPartitionTask);
            } else {
                // Object types other than TENANT and DATABASE are named "Table restore", but all
                // non-tenant types share the same nodes.
                if (RestoreObjectType.DATABASE == restoreTenantInfo.getRestoreObjectType()) {
                    templateBuilder.name("Database restore");
                } else {
                    templateBuilder.name("Table restore");
                }
                Node createResourcePoolTask = new Node(new CreateResourcePoolTask());
                Node createTargetDatabaseTask;
                // For Oracle-mode tenants, the same CreateTargetDatabaseTask node carries the
                // display name "Create target user".
                if (TenantMode.ORACLE == restoreTenantInfo.getBackupTenantMode()) {
                    createTargetDatabaseTask = new Node("Create target user", new CreateTargetDatabaseTask());
                } else {
                    createTargetDatabaseTask = new Node(new CreateTargetDatabaseTask());
                }
                Node startRestoreTask = new Node(new StartRestoreTask());
                Node waitTableRestoreSuccessTask = new Node(new WaitTableRestoreSuccessTask());
                Node waitAuxiliaryTenantDeletedTask = new Node(new WaitAuxiliaryTenantDeletedTask());
                Node deleteAuxiliaryTenantResourceTask = new Node(new DeleteAuxiliaryTenantResourceTask());
                // The target database is created before restore starts. After the restore wait,
                // the chain waits for the auxiliary tenant to be deleted and then removes its
                // resources.
                templateBuilder
                        .andThen(createResourcePoolTask)
                        .andThen(createTargetDatabaseTask)
                        .andThen(startRestoreTask)
                        .andThen(waitTableRestoreSuccessTask)
                        .andThen(waitAuxiliaryTenantDeletedTask)
                        .andThen(deleteAuxiliaryTenantResourceTask);
            }
        } else {
            // In this chain tenant and table restores differ only in the template name.
            if (RestoreObjectType.TENANT == restoreTenantInfo.getRestoreObjectType()) {
                templateBuilder.name("Common restore");

            } else {
                templateBuilder.name("Table restore");
            }
            Node createResourcePoolTask = new Node(new CreateResourcePoolTask());
            Node startRestoreTask = new Node(new StartRestoreTask());
            Node waitRestoreSuccessTask = new Node(new WaitRestoreSuccessTask());
            templateBuilder
                    .andThen(createResourcePoolTask)
                    .andThen(startRestoreTask)
                    .andThen(waitRestoreSuccessTask);
        }

        Template template = templateBuilder.build();

        Context context = new Context();
        backupContextUtils.setContextFromOcpBackupObject(context, ocpBackupObject);
        context.put("restoreClusterId", String.valueOf(restoreTenantInfo.getRestoreClusterId()));
        context.put("restoreTenantName", restoreTenantInfo.getRestoreTenantName());
        context.put("storageBaseInfo", JsonUtils.unsafeToJson(restoreTenantInfo.getBackupStorage()));
        // Log storage is optional. It is copied through a JSON round trip, so encrypting the
        // access key changes only the copy, not the object held by restoreTenantInfo.
        if (restoreTenantInfo.getLogBackupStorage() != null) {
            ObBackupStorageBaseInfo logStorage = JsonUtils.fromJson(
                    JsonUtils.unsafeToJson(restoreTenantInfo.getLogBackupStorage()),
                    ObBackupStorageBaseInfo.class);
            logStorage.setObjectStorageAccessKey(BackupCryptoUtils.encrypt(logStorage.getObjectStorageAccessKey()));
            context.put("logStorageBaseInfo", JsonUtils.unsafeToJson(logStorage));
        }
        context.put("restoreTenantInfo", JsonUtils.unsafeToJson(restoreTenantInfo));
        return taskInstanceManager.submitManualTask(template, context).getId();
    }

    /**
     * Matches only on obClusterName, across physical and logical data templates, and returns the
     * first hit. Legacy registration uses it to decide whether a cluster already has a data backup
     * schedule.
     */
    public Optional<TaskDefinition> findClusterDataBackupScheduleTask(String clusterName) {
        List<String> backupTemplateNames = Arrays.asList(
                PHYSICAL_DATA_TEMPLATE,
                LOGICAL_DATA_BACKUP_TEMPLATE);
        List<TaskDefinition> dags = taskDefinitionManager.listByTemplateNameIn(backupTemplateNames);
        for (TaskDefinition dag : dags) {
            if (dag.getArguments().get("obClusterName").equals(clusterName)) {
                return Optional.of(dag);
            }
        }
        return Optional.empty();
    }

    private void preCheckForSubmitAgentOpsTask(Host host, BackupHostOpsType taskType,
            AgentType agentType) {
        // Only deploy is checked; every other operation type passes without inspecting the host.
        if (BackupHostOpsType.BACKUP_OPS_DEPLOY == taskType) {
            HostServiceType serviceType = agentType.transferToHostServiceType();

            // A host counts as occupied when any of its services is an OB cluster or already has
            // the agent's own service type. A host whose services are null or empty counts as
            // free.
            boolean occupied = Optional.of(host)
                    .map(Host::getServices)
                    .filter(serviceSummaries -> !serviceSummaries.isEmpty())
                    .map(
                            serviceSummaries -> serviceSummaries.stream().anyMatch(
                                    service -> HostServiceType.OB_CLUSTER == service.getType()
                                               || serviceType == service.getType()))
                    .orElse(false);

            // Called with !occupied as the condition, so the check is met only for a free host.
            com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs(!occupied,
                    ErrorCodes.BACKUP_OPS_AGENT_HOST_OCCUPIED);

        }
    }

    /**
     * Creates the clean-log schedule when it is missing; otherwise it realigns each existing
     * definition's rule to the configured cron. After a creation the list is still empty, so the
     * new definition is not revisited.
     */
    private void registerCleanLogTaskSchedule() {
        List<TaskDefinition> taskDefinitions = taskDefinitionManager.listByTemplateName(CLEAN_EXPIRED_LOGS_TEMPLATE);
        if (CollectionUtils.isEmpty(taskDefinitions)) {
            createSystemScheduleTask("Clean expired log files on schedule", this.cleanExpiredLogsCron,
                    CLEAN_EXPIRED_LOGS_TEMPLATE);
        }
        taskDefinitions.forEach(taskDefinition -> {
            if (!Strings.CS.equals(taskDefinition.getScheduleRule(), this.cleanExpiredLogsCron)) {
                taskDefinitionManager.updateTask(buildUpdateTaskRequest(taskDefinition, this.cleanExpiredLogsCron));
            }
        });
    }

    /**
     * Turns each legacy backup configuration into a data backup schedule when its cluster has none
     * yet. It also backfills a missing obClusterId on the configuration row.
     */
    public void registerUserDefinitionSchedule() {
        List<OcpBackupConfigInfoEntity> configInfoList = ocpBackupConfigInfoDao.getConfigInfoList(
                BackupTaskType.BACKUP.getValue());
        configInfoList.forEach(configInfo -> {
            // The legacy region name is used as the cluster name for the meta store lookup and for
            // the schedule search.
            ObClusterEntity cluster = backupConfigService.getPrimaryClusterByName(configInfo.getObRegionName());
            if (configInfo.getObClusterId() == null) {
                ocpBackupConfigInfoDao.updateObClusterId(configInfo.getObRegionName(), cluster.getObClusterId());
            }
            // 存量数据调度任务注册
            Optional<TaskDefinition> dagScheduleEntity = findClusterDataBackupScheduleTask(
                    configInfo.getObRegionName());
            // Only clusters without any physical or logical data schedule get one. A found
            // definition is left as it is and is not compared with the configuration.
            if (!dagScheduleEntity.isPresent()) {
                BackupScheduleParam paramDo = BackupScheduleParam.builder().build();
                OcpBackupObject ocpBackupObject = OcpBackupObject.builder()
                        .clusterName(configInfo.getObRegionName())
                        .obClusterId(cluster.getObClusterId())
                        .clusterId(cluster.getId()).build();
                // A non-empty tenant name makes this a tenant-dimension object, with tenant ids
                // and name resolved by cluster id and tenant name.
                if (!StringUtils.isEmpty(configInfo.getTenantName())) {
                    ocpBackupObject.setBackupDimension(BackupDimension.TENANT);
                    ObTenantEntity tenantEntity =
                            backupConfigService.getTenantByClusterIdAndTenantName(ocpBackupObject.getClusterId(),
                                    configInfo.getTenantName());
                    ocpBackupObject.setObTenantId(tenantEntity.getObTenantId());
                    ocpBackupObject.setTenantId(tenantEntity.getId());
                    ocpBackupObject.setTenantName(tenantEntity.getName());
                } else {
                    ocpBackupObject.setBackupDimension(BackupDimension.CLUSTER);
                }
                paramDo.setOcpBackupObject(ocpBackupObject);
                paramDo.setConfigName(configInfo.getConfigName());
                paramDo.setBackupScheduleMode(BackupScheduleMode.fromValue(configInfo.getBackupModel()));
                // 注册定时任务时默认为逻辑备份
                paramDo.setBackupMode(BackupMode.LOGICAL_BACKUP);
                Map<String, DataBackupMode> dayAndDataBackupModelMap = new HashMap<>();
                // backupDate is a comma list such as "1,3,5". Each day maps to FULL_BACKUP, and
                // repeated days collapse into one key.
                Arrays.stream(StringUtils.split(configInfo.getBackupDate(), ","))
                        .forEach(day -> dayAndDataBackupModelMap.put(day, DataBackupMode.FULL_BACKUP));
                paramDo.setDayAndDataBackupModelMap(dayAndDataBackupModelMap);
                paramDo.setLogBackupEnabled(configInfo.isIncBackup());
                // Time.valueOf needs hh:mm:ss text. Anything else throws IllegalArgumentException,
                // which ends the loop and skips the remaining configurations.
                paramDo.setScheduleTime(Time.valueOf(configInfo.getScheduleTime()));

                // Sets an authentication for the "admin" user in the current security context
                // before submitting, since createScheduleTask takes its creator id from
                // authenticationFacade. The authentication stays set after the loop.
                AuthenticatedUser user = userService.findAuthenticatedUser("admin");
                UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(user,
                        user.getPassword(), user.getAuthorities());
                SecurityContextHolder.getContext().setAuthentication(authentication);
                this.submitBackupScheduleTask(paramDo);
            }
        });
    }

    /**
     * Failures are logged and swallowed, so startup continues. Clean-log registration runs outside
     * the lock; only the agent configuration upgrade runs under the global key named after this
     * class.
     */
    public void registerAutomatically() {
        try {
            registerCleanLogTaskSchedule();
            lockManager.executeWhileLocked(LockKeys.globalKey(this.getClass().getName()), 100, 30,
                    () -> backupRestoreService.upgradeAgentsFromOldConfigToNewService());
            log.info("register backup schedules success");
        } catch (Exception e) {
            log.error("register backup schedules failed");
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * System definitions use the SYS_TRIGGERED group, a fixed creator id and empty arguments.
     * Enable and status are left at the request builder's defaults.
     */
    private Long createSystemScheduleTask(String name, String scheduleRule, String templateName) {
        final CreateTaskRequest request = CreateTaskRequest.builder()
                .name(name)
                .creatorId(200L)
                .groupId(TaskDefinitionGroup.SYS_TRIGGERED.getGroupId())
                .scheduleType(ScheduleType.SCHEDULE)
                .scheduleRule(scheduleRule)
                .templateName(templateName)
                .arguments(new Argument())
                .build();
        TaskDefinition task = taskDefinitionManager.createTask(request);
        log.info("Backup init, create system schedule task, task={}.", task);
        return task.getId();
    }

    /**
     * User definitions take their creator from the current authentication, belong to
     * USER_TRIGGERED and are created enabled with NORMAL status.
     */
    private Long createScheduleTask(String name, String scheduleRule, String templateName, Argument argument) {
        final CreateTaskRequest request = CreateTaskRequest.builder()
                .name(name)
                .creatorId(authenticationFacade.currentUserId())
                .groupId(TaskDefinitionGroup.USER_TRIGGERED.getGroupId())
                .scheduleType(ScheduleType.SCHEDULE)
                .scheduleRule(scheduleRule)
                .templateName(templateName)
                .arguments(argument)
                .enable(true)
                .status(TaskDefinitionStatus.NORMAL)
                .build();
        final TaskDefinition task = taskDefinitionManager.createTask(request);
        log.info("Backup init, register task, task={}.", task);
        return task.getId();
    }

    /**
     * Wait for task completion with a limited number of checks
     *
     * @param taskInstanceId Task Instance ID
     * @param maxRetryTimes  Maximum number of status checks
     * @param intervalSeconds Check the task status every 'intervalSeconds' seconds
     */
    public void waitTaskCompleted(Long taskInstanceId, int maxRetryTimes, int intervalSeconds) {
        log.info("Waiting for task completion with retry limit, taskInstanceId: {}, maxRetryTimes: {}, "
                        + "intervalSeconds: {}",
                taskInstanceId, maxRetryTimes, intervalSeconds);
        // Hands Retry.executeUntilWithLimit a fetch of the instance, a predicate that is true for
        // any terminal state, the interval and the limit. A failed task also satisfies the
        // predicate, so callers must read the final state themselves to learn the outcome.
        Retry.executeUntilWithLimit(
                () -> taskInstanceManager.getTaskInstance(taskInstanceId),
                taskInstance -> {
                    TaskState state = taskInstance.getStatus();
                    boolean isTerminated = state.isTerminateState();
                    log.debug("Task {} state: {}, isTerminated: {}", taskInstanceId, state, isTerminated);
                    return isTerminated;
                },
                intervalSeconds,
                maxRetryTimes,
                () -> new RuntimeException(
                        String.format("Task %d did not complete after %d retries", taskInstanceId, maxRetryTimes))
        );

    }
}
