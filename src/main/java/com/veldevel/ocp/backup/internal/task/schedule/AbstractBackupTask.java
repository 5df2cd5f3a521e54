/*
 * Shared base for backup subtasks: it picks which backup task service handles a run from context
 * keys, and works out which DataBackupMode applies from the trigger type and the schedule.
 * Subclasses call getBackupTaskService and getDataBackupMode from run; getDataBackupMode may write
 * the schedule day map back into the context so later reads skip the strategy lookup.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.enums.BackupScheduleMode;
import com.veldevel.ocp.backup.internal.enums.BackupTaskTriggerType;
import com.veldevel.ocp.backup.internal.operation.BackupTaskServiceFactory;
import com.veldevel.ocp.backup.internal.operation.IBackupTaskService;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.utils.BackupContextUtils;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.Calendar;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;

public abstract class AbstractBackupTask implements Subtask {

    protected BackupContextUtils backupContextUtils = BeanUtils.getBean(BackupContextUtils.class);
    protected BackupStrategyServiceImpl backupStrategyService = BeanUtils.getBean(BackupStrategyServiceImpl.class);
    private BackupTaskServiceFactory backupTaskServiceFactory =
            BeanUtils.getBean(BackupTaskServiceFactory.class);

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    /**
     * Checks run in a fixed order and the first match wins: a non-empty restore_job_id selects the
     * physical service even when backupNow is true, then backupNow selects by backupMode, then a
     * serviceId selects the logical service, and only otherwise is the service derived from the
     * backup object built from the context.
     */
    protected IBackupTaskService getBackupTaskService(Context context) {
        if (StringUtils.isNotEmpty(context.get("restore_job_id"))) {
            return backupTaskServiceFactory.getPhysicalBackupTaskService();
        } else if (Boolean.parseBoolean(context.get("backupNow"))) {
            BackupMode backupMode = BackupMode.fromValue(context.get("backupMode"));
            return backupTaskServiceFactory.getBackupTaskService(backupMode);
        } else if (StringUtils.isNotEmpty(context.get("serviceId"))) {
            return backupTaskServiceFactory.getLogicalBackupTaskService();
        } else {
            OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(context);
            return backupTaskServiceFactory.getBackupTaskService(ocpBackupObject);
        }
    }

    /**
     * Starts from FULL_BACKUP; any trigger type other than BACKUP_NOW or SCHEDULED keeps it.
     */
    protected DataBackupMode getDataBackupMode(Context context) {
        BackupTaskTriggerType backupTaskTriggerType =
                BackupTaskTriggerType.fromName(context.get("triggerType"));
        DataBackupMode dataBackupMode = DataBackupMode.FULL_BACKUP;
        if (backupTaskTriggerType == BackupTaskTriggerType.BACKUP_NOW) {
            dataBackupMode =
                    DataBackupMode.fromName(context.get("dataBackupMode"));
        } else if (backupTaskTriggerType == BackupTaskTriggerType.SCHEDULED) {
            BackupScheduleMode scheduleMode =
                    BackupScheduleMode.fromValue(context.get("scheduleMode"));
            // Keys are day numbers as strings and values are DataBackupMode names.
            Map<String, String> dayModeMap = JsonUtils
                    .fromJson(context.get("scheduleDayMode"), Map.class);
            // With no day map in the context, the map is read from the cluster or tenant backup
            // strategy and cached in scheduleDayMode, so later tasks sharing this context reuse
            // it. CLUSTER_ID must be numeric, and a missing TENANT_ID gives a null tenant id for
            // the lookup.
            if (MapUtils.isEmpty(dayModeMap)) {
                OcpBackupStrategy backupStrategy = backupStrategyService.nullSafeGetStrategy(
                        Long.valueOf(context.get(ContextKey.CLUSTER_ID)),
                        Optional.ofNullable(context.get(ContextKey.TENANT_ID)).map(Long::valueOf).orElse(null));
                String dayModeMapStr = JsonUtils
                        .unsafeToJson(backupStrategy.getObBackupScheduleConfig().getDayAndDataBackupModelMap());
                dayModeMap = JsonUtils.fromJson(dayModeMapStr, Map.class);
                context.put("scheduleDayMode", dayModeMapStr);
            }
            if (MapUtils.isNotEmpty(dayModeMap)) {
                Calendar calendar = Calendar.getInstance();
                int day;
                if (scheduleMode == BackupScheduleMode.WEEK) {
                    // Calendar counts Sunday as 1; map to Monday=1 ... Sunday=7
                    day = calendar.get(Calendar.DAY_OF_WEEK);
                    // Example: on a Wednesday DAY_OF_WEEK is 4, so day becomes 3 and the map is
                    // looked up with key "3"; on a Sunday 1 becomes 7.
                    day = day > 1 ? day - 1 : 7;
                } else {
                    // Monthly mode uses the date itself, so on the 15th the key is "15".
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                }
                // The day comes from Calendar.getInstance, which uses the JVM's default time zone.
                dataBackupMode = DataBackupMode.fromName(dayModeMap.get(String.valueOf(day)));
            }
        }
        // Guards against a null mode from fromName, returning FULL_BACKUP instead.
        return Optional.ofNullable(dataBackupMode).orElse(DataBackupMode.FULL_BACKUP);
    }
}
