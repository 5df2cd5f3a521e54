/*
 * Records one run of the cleanup of expired backup data for a cluster: which cluster and tenant it
 * covered, the files or directories it removed, when it started and ended, its state, and the
 * backup mode and dimension of the cleaned data.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.core.task.common.State;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A run of the task that cleans expired backup data of a cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterExpirationDataCleanTask {

    private Long id;

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    /**
     * Paths removed by this run; the builder leaves it null unless it is set.
     */
    private List<String> filesOrDirsDeleted;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private State status;

    private BackupMode backupMode;

    private BackupDimension backupDimension;
}
