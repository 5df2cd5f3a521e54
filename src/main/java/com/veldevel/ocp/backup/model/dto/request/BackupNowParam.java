package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to back up a cluster or tenant now: the mode, where to, whether to wait, compact first or
 * keep log backup running.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupNowParam {

    private ObBackupObject obBackupObject;

    private BackupMode backupMode;

    private DataBackupMode dataBackupMode;

    private ObBackupServiceStorageConfig obBackupServiceStorageConfig;

    private boolean async;

    private boolean compact;

    private boolean keepLogRunning;
}
