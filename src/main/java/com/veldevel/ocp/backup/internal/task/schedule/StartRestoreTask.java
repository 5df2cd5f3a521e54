package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.enums.RestoreObjectType;
import com.veldevel.ocp.backup.internal.utils.BackupContextUtils;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class StartRestoreTask extends AbstractBackupTask {

    @Override
    public String getName() {
        return "Start restore task";
    }

    @Override
    public Context run(Context context) {
        OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(context);
        String obVersion = context.get(ContextKey.OB_VERSION);
        RestoreTenantInfo restoreTenantInfo = BackupContextUtils.getPhysicalRestoreTenantInfo(context);
        // Epoch milliseconds at the moment run starts, also stored in the context as a string
        // under "restore_job_id".
        Long restoreJobId = new Date().getTime();
        QueryRestoreTaskParam.RestoreTaskTriggerType triggerType = restoreTenantInfo.getTriggerType();
        context.put("restore_job_id", String.valueOf(restoreJobId));
        if (!ObjectUtils.isEmpty(obVersion) && !ObSdkUtils.versionBefore(obVersion, "4.0.0.0")) {
            RestoreTenantInfo.RestoreDescription description = new RestoreTenantInfo.RestoreDescription();
            description.setRestoreJobId(restoreJobId);
            description.setBackupObClusterId(restoreTenantInfo.getBackupObClusterId());
            description.setRestoreTriggerType(triggerType.getValue());
            restoreTenantInfo.setDescription(JsonUtils.unsafeToJson(description));
        } else {
            if (triggerType.isSamplingInspectType()) {
                restoreTenantInfo.setOcpRestoreJobId(restoreJobId);
            }
            restoreTenantInfo.setRestoreObjectType(RestoreObjectType.TENANT);
        }

        OffsetDateTime triggerTime = OffsetDateTime.now();
        // Stored as a decimal string of microseconds since the epoch, taken before triggerRestore
        // is called.
        context.put("triggerTime",
                String.valueOf(DateTimeConverters.utcConverter().toEpochMicroseconds(triggerTime)));

        try {
            getBackupTaskService(context).triggerRestore(ocpBackupObject, restoreTenantInfo);
        } catch (Exception ex) {
            log.error("Start restore failed caused by {}", ex.getMessage(), ex);
            Beans.resourcePoolService()
                    .deleteResourcePoolList(ocpBackupObject.getClusterId(), restoreTenantInfo.getResourcePoolList());
            context.remove(ContextKey.RESOURCE_POOL_LIST_JSON);
            log.info("Delete resource pool, resourcePoolList={}", restoreTenantInfo.getResourcePoolList());
            throw ex;
        }

        // Stored only after a successful trigger, so this key is absent when the restore failed to
        // start.
        context.put("restoreTenantInfo", JsonUtils.unsafeToJson(restoreTenantInfo));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {}

}
