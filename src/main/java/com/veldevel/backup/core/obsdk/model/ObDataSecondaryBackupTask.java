package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One copy of a backup set to the secondary backup destination (before 4.0) as the cluster's
 * backup-backupset job views show it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObDataSecondaryBackupTask {

    private Long jobId;

    private Long tenantId;

    private Long backupSetId;

    private String backupType;

    private String status;

    /**
     * USER or AUTO: how the copy was started.
     */
    private String type;

    private String backupDest;

    private Timestamp startTime;

    private Timestamp completionTime;
}
