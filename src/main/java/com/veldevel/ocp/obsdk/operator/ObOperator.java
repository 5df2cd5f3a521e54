/*
 * Groups the cluster, tenant, parameter and resource operators of one sys tenant connection. Each
 * is built once over the same connect template, so all of them share its connection pool and the
 * cluster version it caches.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;

import org.apache.commons.lang3.Validate;

/**
 * The operators of one sys tenant connection of a cluster.
 */
public class ObOperator {

    private final ClusterOperator clusterOperator;
    private final TenantOperator tenantOperator;
    private final ParameterOperator parameterOperator;
    private final ResourceOperator resourceOperator;

    /**
     * Because the template is shared, the first operator that needs the version queries the
     * cluster for it, and the others reuse that answer.
     */
    public ObOperator(ObConnectTemplate connectTemplate) {
        Validate.notNull(connectTemplate, "connectTemplate must not be null");
        this.clusterOperator = new ClusterOperator(connectTemplate);
        this.tenantOperator = new TenantOperator(connectTemplate);
        this.parameterOperator = new ParameterOperator(connectTemplate);
        this.resourceOperator = new ResourceOperator(connectTemplate);
    }

    public ClusterOperator cluster() {
        return clusterOperator;
    }

    public TenantOperator tenant() {
        return tenantOperator;
    }

    public ParameterOperator parameter() {
        return parameterOperator;
    }

    public ResourceOperator resource() {
        return resourceOperator;
    }
}
