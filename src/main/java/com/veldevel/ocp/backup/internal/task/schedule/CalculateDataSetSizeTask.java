/*
 * Computes data set sizes one tenant at a time: it reads a JSON map from tenant id to data set
 * increment id plus the storage base info from the context, and for each entry asks
 * CapacityComputerManager to calculate the size using the backup object built from the context.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.internal.monitor.CapacityComputerManager;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class CalculateDataSetSizeTask extends AbstractBackupTask {

    private final CapacityComputerManager capacityComputerManager = BeanUtils.getBean(CapacityComputerManager.class);

    @Override
    public String getName() {
        return "Calculate data set size";
    }

    @Override
    public Context run(Context context) {
        OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(context);
        Map<String, String> dataSetIncIdStrMap = JsonUtils.fromJson(
                context.get("dataSetIncIdMap"), Map.class);
        // JSON keys and values arrive as strings and both are parsed to Long, so {"1001":"57"}
        // becomes 1001L -> 57L, and a non-numeric entry throws NumberFormatException.
        Map<Long, Long> dataSetIncIdMap = dataSetIncIdStrMap.entrySet()
                .stream().collect(Collectors.toMap(e -> Long.parseLong(e.getKey()),
                        e -> Long.parseLong(e.getValue())));
        ObBackupStorageBaseInfo storageBaseInfo = JsonUtils.fromJson(
                context.get("storageBaseInfo"), ObBackupStorageBaseInfo.class);
        // The same backup object is reused across entries and changed in place.
        dataSetIncIdMap.forEach((obTenantId, dataSetIncId) -> {
            // The sys tenant entry leaves the object's tenant id unchanged; every other entry sets
            // it to its own tenant id before the calculation.
            if (ObjectUtils.notEqual(BackupConstants.SYS_TENANT_ID, obTenantId)) {
                ocpBackupObject.setObTenantId(obTenantId);
            }
            capacityComputerManager.calculateClusterDataSetSize(ocpBackupObject, dataSetIncId, storageBaseInfo);
        });
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("do nothing in rollback!");
        return context;
    }

    @Override
    public void cancel() {
        log.info("do nothing in cancel!");
    }

    @Override
    public int getDefaultTimeout() {
        return capacityComputerManager.getTimeoutSeconds();
    }
}
