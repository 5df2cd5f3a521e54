package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One data backup job of a tenant (or of the whole cluster, for the sys tenant) as the cluster's
 * backup job views show it. Backup type is FULL or INC and status uses the job status values
 * (DOING, COMPLETED, FAILED, ...), whatever the cluster version.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObDataBackupTask {

    private Long tenantId;

    private Long backupSetId;

    private String backupType;

    /**
     * CLUSTER or TENANT.
     */
    private String backupLevel;

    private Long backupDataVersion;

    private String status;

    private Timestamp snapshotVersionTime;

    private Timestamp startTime;

    private Timestamp endTime;

    private String backupDest;

    private String comment;

    /**
     * Cluster time at which the row was read.
     */
    private Timestamp checkTime;

    /**
     * Percentage of the data already backed up, null when the cluster does not report it.
     */
    private Double dataProgress;
}
