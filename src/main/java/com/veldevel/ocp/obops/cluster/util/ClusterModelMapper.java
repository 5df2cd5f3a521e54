package com.veldevel.ocp.obops.cluster.util;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Maps cluster entities to cluster models, and works out a cluster's lowest server build version.
 */
public final class ClusterModelMapper {

    private ClusterModelMapper() {}

    public static Cluster toCluster(ObClusterEntity entity) {
        Validate.notNull(entity, "entity must not be null");
        return Cluster.builder()
                .id(entity.getId())
                .name(entity.getName())
                .obClusterId(entity.getObClusterId())
                .obVersion(entity.getObVersion())
                .build();
    }

    /**
     * The lowest build version among the cluster's servers, e.g. "3.2.3.2-105000062022090916"; the
     * cluster's version when no server build version is recorded.
     */
    public static String calcMinObBuildVersion(ObClusterEntity cluster) {
        Validate.notNull(cluster, "cluster must not be null");
        List<String> buildVersions = BeanUtils.getBean(ClusterDaoManager.class).listServerBuildVersions(cluster);
        return buildVersions.stream()
                .reduce((left, right) -> ObSdkUtils.versionBefore(right, left) ? right : left)
                .orElse(cluster.getObVersion());
    }

    /**
     * Works out the cluster's lowest server build version, sets it on the cluster and returns it.
     */
    public static String calcMinObBuildVersion(Cluster cluster) {
        Validate.notNull(cluster, "cluster must not be null");
        ObClusterEntity entity = ObClusterEntity.builder()
                .id(cluster.getId())
                .name(cluster.getName())
                .obClusterId(cluster.getObClusterId())
                .obVersion(cluster.getObVersion())
                .build();
        String minObBuildVersion = calcMinObBuildVersion(entity);
        cluster.setMinObBuildVersion(minObBuildVersion);
        return minObBuildVersion;
    }
}
