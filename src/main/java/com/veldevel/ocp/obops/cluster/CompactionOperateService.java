package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Starts compactions of a cluster and reads the current one.
 */
@Slf4j
@Service
public class CompactionOperateService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    /**
     * The cluster's current (latest recorded) compaction.
     *
     * @throws UnexpectedException when none is recorded
     */
    public ObClusterCompactionEntity currentCompactionWithZones(Long clusterId) {
        return clusterDaoManager.getLatestCompaction(clusterId).orElseThrow(() -> new UnexpectedException(
                ErrorCodes.BACKUP_COMMON_REQUEST_OBJECT_NOT_EXISTED, "compaction of cluster id=" + clusterId));
    }

    /**
     * Starts a major compaction of the cluster.
     */
    public void triggerCompactionForObCluster(Long clusterId) {
        userObOperatorFactory.createClusterOperator(clusterId).majorFreeze();
        log.info("major compaction triggered, clusterId={}", clusterId);
    }
}
