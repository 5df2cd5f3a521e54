/*
 * Converts three kinds of restore record into one common history row, with each row's database
 * column named by its @Column annotation. Each constructor copies the job id, create time, restore
 * URI, major version, status and error message, and stamps a fixed RestoreTaskType value so
 * callers can tell which source the row came from. Any field a source does not supply stays null
 * or zero. Lombok's @Data generates the getters and setters that the constructors call.
 */
package com.veldevel.ocp.backup.internal.agent.metadb;

import com.veldevel.ocp.backup.enums.LogicalRestoreTaskStatus;
import com.veldevel.ocp.backup.internal.enums.RestoreTaskType;

import jakarta.persistence.Column;

import java.sql.Timestamp;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class RestoreHistoryEntity {
    @Column(name = "job_id")
    private long jobId;

    /**
     * Holds the RestoreTaskType value chosen by whichever constructor built the row, not a value
     * read from the source record.
     */
    @Column(name = "job_type")
    private String jobType;

    @Column(name = "job_create_time")
    private Timestamp jobCreateTime;

    /**
     * Only the base-data and log restore constructors set this, and only when the source status
     * equals the LOGICAL_FINISH name; otherwise it stays null.
     */
    @Column(name = "job_finish_time")
    private Timestamp jobFinishTime;

    @Column(name = "backup_cluster_name")
    private String backupClusterName;

    @Column(name = "backup_tenant_name")
    private String backupTenantName;

    @Column(name = "restore_cluster_name")
    private String restoreClusterName;

    @Column(name = "restore_tenant_name")
    private String restoreTenantName;

    @Column(name = "restore_uri")
    private String restoreUri;

    @Column(name = "major_version")
    private long majorVersion;

    @Column(name = "restore_end_time")
    private Timestamp restoreEndTime;

    @Column(name = "restore_server")
    private String restoreServer;

    @Column(name = "checkpoint")
    private Timestamp checkpoint;

    @Column(name = "status")
    private String status;

    @Column(name = "error_msg")
    private String errorMsg;

    public RestoreHistoryEntity(DataRestoreEntity dataRestoreEntity) {
        setJobId(dataRestoreEntity.getJobId());
        setJobType(RestoreTaskType.BASE_DATA_RESTORE.getValue());
        setJobCreateTime(dataRestoreEntity.getCreateTime());
        setRestoreUri(dataRestoreEntity.getBaseRestoreUri());
        setMajorVersion(dataRestoreEntity.getMajorVersion());
        setStatus(dataRestoreEntity.getStatus());
        // StringUtils.equals is null-safe, so a null status simply leaves the finish time unset
        // instead of throwing.
        if (StringUtils.equals(dataRestoreEntity.getStatus(), LogicalRestoreTaskStatus.LOGICAL_FINISH.name())) {
            setJobFinishTime(dataRestoreEntity.getModifyTime());
        }
        setErrorMsg(dataRestoreEntity.getErrorMsg());
    }

    /**
     * Only this constructor copies cluster and tenant names and the restore end time; it never
     * sets jobFinishTime, restoreServer or checkpoint.
     */
    public RestoreHistoryEntity(RestoreTaskEntity restoreTaskEntity) {
        setJobId(restoreTaskEntity.getJobId());
        setJobType(RestoreTaskType.OCEANBASE_RESTORE.getValue());
        setJobCreateTime(restoreTaskEntity.getCreateTime());
        setBackupClusterName(restoreTaskEntity.getBackupClusterName());
        setBackupTenantName(restoreTaskEntity.getBackupTenantName());
        setRestoreClusterName(restoreTaskEntity.getRestoreClusterName());
        setRestoreTenantName(restoreTaskEntity.getRestoreTenantName());
        setRestoreEndTime(restoreTaskEntity.getRestoreEndTime());
        setRestoreUri(restoreTaskEntity.getRestoreUri());
        setMajorVersion(restoreTaskEntity.getMajorVersion());
        setStatus(restoreTaskEntity.getStatus());
        setErrorMsg(restoreTaskEntity.getErrorMsg());
    }

    public RestoreHistoryEntity(LogRestoreEntity logRestoreEntity) {
        setJobId(logRestoreEntity.getJobId());
        setJobType(RestoreTaskType.INC_DATA_RESTORE.getValue());
        setJobCreateTime(logRestoreEntity.getCreateTime());
        setRestoreUri(logRestoreEntity.getRestoreUri());
        setMajorVersion(logRestoreEntity.getMajorVersion());
        setStatus(logRestoreEntity.getStatus());
        // This reads the field that setStatus assigned on the line above, so the status must be
        // set first; checking earlier would compare null and never record a finish time.
        if (StringUtils.equals(status, LogicalRestoreTaskStatus.LOGICAL_FINISH.name())) {
            setJobFinishTime(logRestoreEntity.getModifyTime());
        }
        setErrorMsg(logRestoreEntity.getErrorMsg());
        // Only log restores fill the restore server and checkpoint columns.
        setRestoreServer(logRestoreEntity.getRestoreServer());
        setCheckpoint(logRestoreEntity.getCheckpoint());
    }

    /**
     * The explicit constructors stop Java from generating a default one, so this keeps an empty
     * instance constructible with every field null or zero.
     */
    public RestoreHistoryEntity() {}

}
