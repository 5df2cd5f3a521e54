package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.model.LogBackupTask;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.beans.BeanUtils;

/**
 * A log backup task as listed to users, with the backup mode it belongs to.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LogBackupWrapperTask extends LogBackupTask {

    private BackupMode backupMode;

    /**
     * Wraps a task read from the cluster itself; a null task gives null.
     */
    public static LogBackupWrapperTask physical(LogBackupTask task) {
        if (task == null) {
            return null;
        }
        LogBackupWrapperTask wrapperTask = new LogBackupWrapperTask();
        BeanUtils.copyProperties(task, wrapperTask);
        wrapperTask.setBackupMode(BackupMode.PHYSICAL_BACKUP);
        return wrapperTask;
    }
}
