package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The managed clusters as models: the cluster, its zones and servers, and the cluster behind a host
 * service name.
 */
@Service
public class ClusterService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * @throws com.veldevel.ocp.core.exception.UnexpectedException when there is no cluster of the id
     */
    public Cluster nullSafeGetCluster(Long clusterId) {
        return ClusterModelMapper.toCluster(clusterDaoManager.nullSafeGetCluster(clusterId));
    }

    public List<Zone> listZone(Long clusterId) {
        return clusterDaoManager.listZones(clusterId);
    }

    /**
     * The servers of the cluster, of the zone when zoneName is not null.
     */
    public List<Server> listServer(Long clusterId, String zoneName) {
        return clusterDaoManager.listServers(clusterId).stream()
                .filter(server -> zoneName == null || StringUtils.equals(zoneName, server.getZoneName()))
                .collect(Collectors.toList());
    }

    /**
     * The attributes of the cluster whose hosts carry the host service name; empty when no such cluster
     * is managed or it has no attributes recorded.
     */
    public Optional<ClusterAttributes> getClusterAttributesFromHostServiceName(String hostServiceName) {
        return getClusterFromHostServiceName(hostServiceName)
                .flatMap(cluster -> clusterDaoManager.getClusterAttributes(cluster.getId()));
    }

    /**
     * The version of the cluster whose hosts carry the host service name.
     */
    public Optional<String> getClusterVersionFromHostServiceName(String hostServiceName) {
        return getClusterFromHostServiceName(hostServiceName).map(ObClusterEntity::getObVersion);
    }

    private Optional<ObClusterEntity> getClusterFromHostServiceName(String hostServiceName) {
        return ClusterOperationUtils.parseHostServiceName(hostServiceName)
                .flatMap(name -> clusterDaoManager.getByNameAndObClusterId(name.getLeft(), name.getRight()));
    }
}
