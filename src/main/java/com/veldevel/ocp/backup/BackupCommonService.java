package com.veldevel.ocp.backup;

import com.veldevel.ocp.backup.model.dto.request.QueryAlarmParam;
import com.veldevel.ocp.backup.model.dto.response.BackupAlarmStatics;

/**
 * Backup services shared by every backup mode, such as the backup alarm overview.
 */
public interface BackupCommonService {

    /**
     * Current backup alarms with their counts per alarm type.
     */
    BackupAlarmStatics getAlarmStatics(QueryAlarmParam queryAlarmParam);
}
