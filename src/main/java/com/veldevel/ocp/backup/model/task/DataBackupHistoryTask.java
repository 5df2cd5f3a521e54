package com.veldevel.ocp.backup.model.task;

import com.veldevel.ocp.backup.enums.ObStorageVolumeUnit;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import jakarta.persistence.Column;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One data backup job of a cluster or tenant: what it backed up, where to, when, and how it went.
 * The sortable fields carry the column names of the backup task table, by which lists are sorted
 * in the database.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataBackupHistoryTask {

    private Long taskId;

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private ObClusterType clusterType;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private Long backupSetId;

    private Long dataVersion;

    /**
     * Full or incremental, as the cluster reports it.
     */
    private String backupType;

    private String backupLevel;

    /**
     * The point in time the backed-up data is consistent at.
     */
    private OffsetDateTime snapshotVersionTime;

    @Column(name = "start_time")
    private OffsetDateTime startTime;

    @Column(name = "finish_time")
    private OffsetDateTime finishTime;

    private String backupUri;

    private String status;

    /**
     * Percentage done of the whole job, where known.
     */
    private Double progress;

    /**
     * Percentage of the data copied, as the cluster reports it.
     */
    private Double dataProgress;

    @Column(name = "backup_size")
    private Double backupSize;

    private ObStorageVolumeUnit backupSizeUnit;

    private String errorMsg;
}
