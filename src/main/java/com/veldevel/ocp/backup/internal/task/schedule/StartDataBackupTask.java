/*
 * Starts a data backup for the object in the task context and writes the results back into that
 * context. It reads trigger type, backup dimension and mode from the context and takes the trigger
 * time from the cluster's own clock via its system tenant. For an immediate tenant backup it also
 * sets the backup destination from stored storage info. After the backup service triggers the
 * backup, the returned ids, the trigger info and its description are saved as strings.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.CustomBackupType;
import com.veldevel.ocp.backup.internal.enums.BackupTaskTriggerType;
import com.veldevel.ocp.backup.internal.operation.BackupStorageConverter;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupTriggerInfo;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.common.time.OffsetDateTimeConverter;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StartDataBackupTask extends AbstractBackupTask {
    /**
     * Shared by all instances; used to turn the cluster's clock reading into an OffsetDateTime.
     */
    private static final OffsetDateTimeConverter UTC_TIME_CONVERTER = DateTimeConverters.utcConverter();
    /**
     * Looked up from the bean registry once, when the instance is constructed.
     */
    private TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
    private ObAccessorFactory obAccessorFactory = BeanUtils.getBean(ObAccessorFactory.class);

    @Override
    public String getName() {
        return "Start data backup";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        log.debug("run DataBackupTask...");
        OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(context);
        BackupTaskTriggerType backupTaskTriggerType = BackupTaskTriggerType.fromName(context.get("triggerType"));
        BackupDimension backupDimension = BackupDimension.fromName(context.get("backupDim"));
        DataBackupMode dataBackupMode = getDataBackupMode(context);
        // Uses the cluster's clock rather than the local host's, so the trigger time matches the
        // cluster's own timeline.
        OffsetDateTime triggerTime = getClusterCurrentTime(ocpBackupObject.getClusterId());
        log.debug("dataBackupTask triggerTime={}", triggerTime);
        // Stored as epoch microseconds, unlike the epoch seconds the compaction task saves under
        // its own key.
        context.put("triggerTime", String.valueOf(DateTimeConverters.utcConverter().toEpochMicroseconds(triggerTime)));
        DataBackupTriggerInfo dataBackupTriggerInfo = DataBackupTriggerInfo.builder().backupDimension(backupDimension)
                .dataBackupMode(dataBackupMode).triggerType(backupTaskTriggerType).triggerTime(triggerTime).build();
        // if tenant dimension and trigger type is backup-now, must set backupDest
        if (BackupDimension.TENANT == backupDimension && backupTaskTriggerType == BackupTaskTriggerType.BACKUP_NOW) {
            ObBackupStorageBaseInfo storageBaseInfo = JsonUtils.fromJson(context.get("storageBaseInfo"),
                    ObBackupStorageBaseInfo.class);
            dataBackupTriggerInfo.setBackupDest(BackupStorageConverter.formatBackupStorage(storageBaseInfo,
                    CustomBackupType.DATA, true));
        }
        Map<Long, Long> dataSetIncIdMap = getBackupTaskService(context).triggerDataBackup(ocpBackupObject, dataBackupTriggerInfo);
        // The context holds only strings, so both the Long keys and the Long values are converted
        // before serialising to JSON.
        Map<String, String> dataSetIncIdStrMap =
                dataSetIncIdMap.entrySet().stream().collect(Collectors.toMap(e -> String.valueOf(e.getKey()) , e -> String.valueOf(e.getValue())));
        context.put("dataSetIncIdMap", JsonUtils.toJsonString(dataSetIncIdStrMap));
        context.put("dataBackupTriggerInfo", JsonUtils.unsafeToJson(dataBackupTriggerInfo));
        context.put("description", dataBackupTriggerInfo.description());
        return context;
    }

    /**
     * Requires a system tenant record for the cluster; an empty Optional makes get() throw
     * NoSuchElementException.
     */
    private OffsetDateTime getClusterCurrentTime(Long clusterId) {
        Optional<ObTenantEntity> sysTenant =
                tenantDaoManager.getTenant(clusterId, BackupConstants.SYS_TENANT_ID);
        ObAccessor accessor = obAccessorFactory.createObAccessor(sysTenant.get());
        // The cluster's current time is converted to an Instant first so the UTC converter can
        // build the result.
        return UTC_TIME_CONVERTER.fromInstant(accessor.info().now().toInstant());
    }

    @Override
    public Context rollback(Context context) {
        log.info("do nothing in rollback!");
        return context;
    }
}
