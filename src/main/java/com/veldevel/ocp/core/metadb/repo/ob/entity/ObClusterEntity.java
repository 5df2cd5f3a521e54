package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A managed cluster as stored in metadb (table ob_cluster). The servers are the rows of ob_server that
 * belong to it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterEntity {
    private Long id;
    private String name;
    /**
     * The id the cluster itself reports; a primary and its standby share the name but not this id.
     */
    private Long obClusterId;
    private String obVersion;
    private ObClusterType type;
    private ObClusterStatus status;
    private ClusterMode clusterMode;
    private ObCompactionStatus compactionStatus;
    private List<ObServerEntity> servers;
}
