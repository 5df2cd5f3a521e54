package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The log backup of a cluster or tenant: where it writes, since when, how far it has got
 * (checkpoint) and how far behind it is (delay, in seconds).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogBackupTask {

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private ObClusterType clusterType;

    private BackupDimension backupDimension;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private String agentServerIp;

    private String backupUri;

    private String status;

    private OffsetDateTime createTime;

    private OffsetDateTime checkpoint;

    private BigDecimal delay;
}
