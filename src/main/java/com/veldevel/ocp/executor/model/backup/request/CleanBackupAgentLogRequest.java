package com.veldevel.ocp.executor.model.backup.request;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cleans the backup agents' logs on a host for task taskId: logs older than expiredDays days, and older
 * ones still while the disk is used above diskThreshold percent.
 */
@Data
@NoArgsConstructor
public class CleanBackupAgentLogRequest {
    private Long taskId;
    private Integer diskThreshold;
    private Integer expiredDays;
}
