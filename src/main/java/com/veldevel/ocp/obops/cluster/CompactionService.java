package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The compactions of a cluster as metadb records them.
 */
@Service
public class CompactionService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * The cluster's latest compaction, with the cluster's compaction status; null when none is recorded.
     */
    public ClusterCompaction getLatestCompactionDetails(Long clusterId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        return clusterDaoManager.getLatestCompaction(clusterId)
                .map(compaction -> ClusterCompaction.builder()
                        .status(cluster.getCompactionStatus())
                        .frozenTime(compaction.getFrozenTime())
                        .build())
                .orElse(null);
    }
}
