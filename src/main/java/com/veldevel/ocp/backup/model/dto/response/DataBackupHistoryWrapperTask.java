package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.model.task.DataBackupHistoryTask;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.beans.BeanUtils;

/**
 * A data backup task as listed to users: the task with its backup mode and dimension, the secondary backups of its set and the backup set file.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DataBackupHistoryWrapperTask extends DataBackupHistoryTask {

    private BackupMode backupMode;

    private BackupDimension backupDimension;

    private List<Long> dataSecondaryBackupTaskIds;

    private String backupSetFilePath;

    private String backupSetFile;

    /**
     * Wraps a task read from the cluster itself.
     */
    public static DataBackupHistoryWrapperTask physical(DataBackupHistoryTask task) {
        DataBackupHistoryWrapperTask wrapperTask = new DataBackupHistoryWrapperTask();
        BeanUtils.copyProperties(task, wrapperTask);
        wrapperTask.setBackupMode(BackupMode.PHYSICAL_BACKUP);
        return wrapperTask;
    }
}
