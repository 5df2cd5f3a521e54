package com.veldevel.ocp.backup.enums;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Schedule of one kind of secondary backup content. Stored as JSON in the secondary strategy and
 * in task contexts.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UnifiedBackupScheduleConfig {
    private ObDataType dataType;
    private boolean enabled;
    private UnifiedBackupScheduleType scheduleType;
    /**
     * Null when the schedule only follows the primary backup.
     */
    private UnifiedBackupScheduleMode scheduleMode;
}
