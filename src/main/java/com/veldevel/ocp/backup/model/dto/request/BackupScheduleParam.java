package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.enums.BackupScheduleMode;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.BackupExtension;

import java.sql.Time;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the scheduled backup task of a strategy needs: the object, mode, week or month schedule with
 * the data backup mode of each day, log backup switch, agent config name and extension.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupScheduleParam {

    private OcpBackupObject ocpBackupObject;

    private BackupMode backupMode;

    private BackupScheduleMode backupScheduleMode;

    private Time scheduleTime;

    private Map<String, DataBackupMode> dayAndDataBackupModelMap;

    private Boolean logBackupEnabled;

    private String configName;

    private BackupExtension backupExtension;
}
