/*
 * Adds to the base info the cluster's backup schedule, its latest data and log backup state, and
 * one entry per tenant. Equality and toString include the base fields. Built from a base info, the
 * backup fields start null. The copy constructor copies every field.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.ocp.backup.enums.BackupScheduleStatus;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A cluster with the state of its backups: schedule, latest data backup, log backup progress and
 * delay, and the same for each tenant.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ClusterBackupInfo extends ClusterBackupBaseInfo {

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private BackupScheduleStatus backupScheduleStatus;

    private OffsetDateTime nextDataBackupTime;

    private OffsetDateTime lastDataBackupTime;

    private LogBackupTaskStatus logBackupTaskStatus;

    private OffsetDateTime latestLogBackupCheckpoint;

    private Long logBackupDelaySeconds;

    private List<TenantBackupInfo> tenantBackupInfoList;

    public ClusterBackupInfo(ClusterBackupBaseInfo baseInfo) {
        // Only the base fields are copied; the schedule, backup times, log state and tenant list
        // stay null until set.
        super(baseInfo);
    }

    /**
     * Copies another cluster backup info.
     */
    public ClusterBackupInfo(ClusterBackupInfo other) {
        // Base fields are copied through the base copy constructor. A field added to this class
        // must also be copied below, or copies lose it.
        super(other);
        this.tenantId = other.tenantId;
        this.obTenantId = other.obTenantId;
        this.tenantName = other.tenantName;
        this.backupScheduleStatus = other.backupScheduleStatus;
        this.nextDataBackupTime = other.nextDataBackupTime;
        this.lastDataBackupTime = other.lastDataBackupTime;
        this.logBackupTaskStatus = other.logBackupTaskStatus;
        this.latestLogBackupCheckpoint = other.latestLogBackupCheckpoint;
        this.logBackupDelaySeconds = other.logBackupDelaySeconds;
        // The list reference is shared, so adding to or removing from one copy's list changes the
        // other's.
        this.tenantBackupInfoList = other.tenantBackupInfoList;
    }
}
