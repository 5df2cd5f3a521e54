package com.veldevel.ocp.service.task.business.cluster.helper;

import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;

import org.apache.commons.lang3.StringUtils;

/**
 * Where a cluster's database is installed on its hosts, as the agent needs it to run the database's own
 * tools.
 */
public final class ObPathHelper {

    private ObPathHelper() {
    }

    /**
     * The install path, the home path recorded in the cluster's attributes; null when none is recorded.
     */
    public static ObPath getObPathFromClusterAttributes(ClusterAttributes attributes) {
        if (attributes == null || StringUtils.isBlank(attributes.getHomePath())) {
            return null;
        }
        return ObPath.builder().installPath(attributes.getHomePath()).build();
    }
}
