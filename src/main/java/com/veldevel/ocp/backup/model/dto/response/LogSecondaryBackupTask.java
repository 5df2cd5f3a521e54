package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.enums.LogSecondaryBackupStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The secondary backup of a tenant's (or cluster's) logs: where they are copied, how far, and its
 * status.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogSecondaryBackupTask {

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private ObClusterType clusterType;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private String backupDest;

    private OffsetDateTime startTime;

    private OffsetDateTime checkpoint;

    private LogSecondaryBackupStatus status;
}
