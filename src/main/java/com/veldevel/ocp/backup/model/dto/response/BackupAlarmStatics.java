package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.enums.BackupAlarmType;
import com.veldevel.ocp.backup.model.BackupAlarm;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Backup alarms with the number of alarms of each type and the number of objects whose log backup
 * is currently delayed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupAlarmStatics {

    private Map<BackupAlarmType, Integer> typeNumStatics;

    private List<BackupAlarm> alarms;

    private Long currentLogBackupDelayObjectCounts;
}
