package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * What the current user may see of the managed clusters.
 */
@Component
public class ObAuthorizedFacade {

    private static final String CLUSTER_READ = "CLUSTER:READ";

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    /**
     * The names of the clusters the current user may read, each once.
     */
    public List<String> readableClusterNames() {
        return resourceFilterHelper.getAccessibleResources(CLUSTER_READ, clusterDaoManager.allClusterOverviews(),
                ObClusterOverview::getId).stream()
                .map(ObClusterOverview::getName)
                .distinct()
                .collect(Collectors.toList());
    }
}
