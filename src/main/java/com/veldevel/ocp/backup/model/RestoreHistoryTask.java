package com.veldevel.ocp.backup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.PhysicalRestoreTaskStatus;
import com.veldevel.backup.core.enums.RestoreObjectType;
import com.veldevel.ocp.backup.enums.LogicalRestoreTaskStatus;

import jakarta.persistence.Column;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A restore job as listed to users: where it restored from and to, when, how far it got, and
 * what it restored. Fields that come from the restore history table carry its column names, by
 * which lists are sorted in the database.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RestoreHistoryTask {

    /**
     * The restore job id on the cluster (or in the restore agent's records).
     */
    @Column(name = "job_id")
    private Long id;

    /**
     * The platform's job id, set for restores the platform started itself.
     */
    private Long ocpJobId;

    /**
     * The value of the trigger type (normal or sampling inspection).
     */
    private String triggerType;

    @Column(name = "job_create_time")
    private OffsetDateTime createTime;

    @Column(name = "job_finish_time")
    private OffsetDateTime finishTime;

    private BackupMode backupMode;

    private Long backupClusterId;

    private Long backupObClusterId;

    @Column(name = "backup_cluster_name")
    private String backupClusterName;

    private Long backupTenantId;

    private Long backupObTenantId;

    @Column(name = "backup_tenant_name")
    private String backupTenantName;

    private Long restoreClusterId;

    private Long restoreObClusterId;

    @Column(name = "restore_cluster_name")
    private String restoreClusterName;

    private Long restoreTenantId;

    private Long restoreObTenantId;

    @Column(name = "restore_tenant_name")
    private String restoreTenantName;

    /**
     * The resource pools of the restored tenant, comma separated.
     */
    private String restorePoolListStr;

    /**
     * The point in time restored to.
     */
    @Column(name = "restore_end_time")
    private OffsetDateTime restoreEndTime;

    @Column(name = "restore_uri")
    private String restoreUri;

    @Column(name = "status")
    private String status;

    private String statusDesc;

    /**
     * Percentage of the data restored, where known.
     */
    private Double progress;

    @Column(name = "error_msg")
    private String errorMsg;

    private RestoreObjectType restoreObjectType;

    /**
     * The databases and tables restored; null for a whole tenant.
     */
    private List<DatabaseTables> restoreObjectList;

    /**
     * Whether the restore can be run again from the same source: its backup cluster and tenant
     * are managed here.
     */
    private boolean replicable;

    public void determineReplicable() {
        this.replicable = backupClusterId != null && backupTenantId != null;
    }

    /**
     * Whether the restore succeeded, physical or logical.
     */
    @JsonIgnore
    public boolean isSuccessful() {
        return PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_SUCCESS.getValue().equals(status)
                || LogicalRestoreTaskStatus.LOGICAL_FINISH.getValue().equals(status);
    }

    /**
     * Whether the restore has ended, successfully or not.
     */
    @JsonIgnore
    public boolean isFinished() {
        if (backupMode != null && backupMode.isLogical()) {
            return LogicalRestoreTaskStatus.LOGICAL_FINISH.getValue().equals(status)
                    || LogicalRestoreTaskStatus.LOGICAL_FAIL.getValue().equals(status)
                    || LogicalRestoreTaskStatus.LOGICAL_BASE_FAIL.getValue().equals(status)
                    || LogicalRestoreTaskStatus.LOGICAL_INC_FAIL.getValue().equals(status);
        }
        return PhysicalRestoreTaskStatus.fromValue(status).isFinished();
    }
}
