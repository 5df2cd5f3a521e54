/*
 * Extends the log backup start so that the cluster's backup_backup_dest parameter is pointed at
 * the secondary storage taken from "secondaryBackupStorageConfig" before log backup begins.
 * Everything else in run is inherited from StartLogBackupTask.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.ocp.backup.internal.operation.PhysicalBackupObOpsService;
import com.veldevel.ocp.backup.internal.operation.secondary.SecondaryBackupObOpsService;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class StartLogBackupTaskWithSecondaryBackup extends StartLogBackupTask {

    @Override
    public String getName() {
        return "Start log backup with secondary backup";
    }

    @Override
    public void doBeforeStart(Context c) {
        OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(c);
        // The storage config is parsed on every call but is used only when the destination has to
        // be set.
        ObBackupStorageBaseInfo storageBaseInfo =
                JsonUtils.fromJson(c.get("secondaryBackupStorageConfig"), ObBackupStorageBaseInfo.class);
        PhysicalBackupObOpsService physicalBackupObOpsService = BeanUtils.getBean(PhysicalBackupObOpsService.class);
        // Reads the parameter's current value for this cluster. StringUtils.isEmpty treats both
        // null and "" as unset.
        String currentDestination =
                physicalBackupObOpsService.getBackupParameter(ocpBackupObject.getClusterId(), "backup_backup_dest");
        // The destination is set only when backup_backup_dest has no value yet. An existing value
        // is left untouched.
        if (StringUtils.isEmpty(currentDestination)) {
            // The ops service is fetched only in the case where a destination must be written.
            SecondaryBackupObOpsService secondaryBackupObOpsService = BeanUtils.getBean(SecondaryBackupObOpsService.class);
            secondaryBackupObOpsService.setDestination(ocpBackupObject.getClusterId(), storageBaseInfo);
        }
    }

}
