/*
 * A cluster's backup base info, built through Lombok's builder, its no-args or all-args
 * constructor, or copied from another instance. The copy constructor hands every field of the
 * other instance to the all-args constructor. The copy is shallow, so the license option list and
 * the backup ability object are shared with the source.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;
import com.veldevel.ocp.backup.model.ObBackupAbility;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A cluster as the backup pages show it: identity, type and status, version, backup abilities and
 * whether it has a backup strategy.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClusterBackupBaseInfo {

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private ObClusterType obClusterType;

    /**
     * A primitive, so it is false when built with the no-args constructor.
     */
    private boolean primaryAndStandbyMode;

    private ObClusterStatus obClusterStatus;

    private ObCompactionStatus compactionStatus;

    private String obVersion;

    private String minObBuildVersion;

    private ObBackupAbility obBackupAbility;

    private ClusterMode clusterMode;

    private List<ObLicenseOption> licenseOptions;

    private ObBackupStrategyStatus backupStatus;

    private BackupDimension backupDimension;

    /**
     * Copies another base info.
     */
    public ClusterBackupBaseInfo(ClusterBackupBaseInfo other) {
        // Lombok's all-args constructor takes the fields in declaration order, so adding or
        // reordering a field means updating this call to match. A null other throws
        // NullPointerException.
        this(other.clusterId, other.obClusterId, other.clusterName, other.obClusterType, other.primaryAndStandbyMode,
            other.obClusterStatus, other.compactionStatus, other.obVersion, other.minObBuildVersion,
            other.obBackupAbility, other.clusterMode, other.licenseOptions, other.backupStatus, other.backupDimension);
    }
}
