package com.veldevel.ocp.obops.cluster.helper;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Names used by cluster operations. The hosts of a cluster hold a host service of type OB_CLUSTER
 * named "clusterName:obClusterId".
 */
public final class ClusterOperationUtils {

    private static final String SEPARATOR = ":";

    private ClusterOperationUtils() {}

    public static String buildHostServiceName(String clusterName, Long obClusterId) {
        Validate.notBlank(clusterName, "clusterName must not be blank");
        Validate.notNull(obClusterId, "obClusterId must not be null");
        return clusterName + SEPARATOR + obClusterId;
    }

    /**
     * The cluster name and cluster id a host service name was built from; empty when the name is not of
     * that form.
     */
    public static Optional<Pair<String, Long>> parseHostServiceName(String hostServiceName) {
        int index = StringUtils.lastIndexOf(hostServiceName, SEPARATOR);
        if (index <= 0 || index == hostServiceName.length() - 1) {
            return Optional.empty();
        }
        String obClusterId = hostServiceName.substring(index + 1);
        if (!StringUtils.isNumeric(obClusterId)) {
            return Optional.empty();
        }
        return Optional.of(Pair.of(hostServiceName.substring(0, index), Long.parseLong(obClusterId)));
    }
}
