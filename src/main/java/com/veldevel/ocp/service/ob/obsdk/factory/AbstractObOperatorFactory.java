/*
 * Gives every created operator a connection to the sys tenant. createObOperator builds an
 * in-memory sys tenant entity for the cluster and has ConnectPropertiesBuilder resolve a server
 * and the stored password of the subclass's user. It then checks ObSdkContext for a recent failure
 * before opening a connect template. The four typed methods each build a fresh ObOperator this way
 * and return one of its views.
 */
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.ObSdkContext;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds operators on a cluster's sys tenant as the user the subclass names. Properties whose
 * connection failed lately fail fast without a new attempt.
 */
@Slf4j
public abstract class AbstractObOperatorFactory {

    /**
     * Name of the tenant connected to, and of the tenant whose stored credential is looked up.
     */
    private static final String SYS_TENANT_NAME = "sys";

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ConnectPropertiesBuilder connectPropertiesBuilder;

    /**
     * The sys tenant user the operators connect as.
     */
    protected abstract String getDbUser();

    /**
     * @throws UnexpectedException when the cluster cannot be connected
     */
    public ObOperator createObOperator(Long clusterId) {
        Validate.notNull(clusterId, "clusterId must not be null");
        // The entity is transient, not read from metadb. Setting its cluster keeps the properties
        // builder from loading the cluster a second time.
        ObTenantEntity sysTenant = new ObTenantEntity();
        sysTenant.setName(SYS_TENANT_NAME);
        // MySQL mode is always used for the sys tenant here.
        sysTenant.setMode(TenantMode.MYSQL);
        sysTenant.setObCluster(clusterDaoManager.nullSafeGetCluster(clusterId));
        sysTenant.setClusterId(clusterId);
        // A null password makes the builder look up the stored password for this user on tenant
        // sys.
        ConnectProperties connectProperties = connectPropertiesBuilder.buildConnectProperties(sysTenant,
                getDbUser(), null);
        // A recorded recent failure throws at once, without opening a connection.
        if (ObSdkContext.connectFailed(connectProperties)) {
            log.info("connection failed lately, fail fast, connectProperties={}", connectProperties);
            throw new UnexpectedException(ErrorCodes.OB_CLUSTER_CONNECT_FAILED, connectProperties.getClusterName(),
                    connectProperties.getUsername());
        }
        try {
            return new ObOperator(new ObConnectTemplate(connectProperties));
        } catch (ConnectorInitFailedException e) {
            // Records the failure so that later calls with the same properties fail fast; the
            // thrown exception keeps the cause.
            ObSdkContext.setConnectState(connectProperties, false);
            log.error("create operator failed, connectProperties={}, error={}", connectProperties, e.getMessage());
            throw new UnexpectedException(e, ErrorCodes.OB_CLUSTER_CONNECT_FAILED,
                    connectProperties.getClusterName(), connectProperties.getUsername());
        }
    }

    /**
     * Each of these builds a new operator and connect template per call and returns one view of
     * it.
     */
    public ClusterOperator createClusterOperator(Long clusterId) {
        return createObOperator(clusterId).cluster();
    }

    public TenantOperator createTenantOperator(Long clusterId) {
        return createObOperator(clusterId).tenant();
    }

    public ParameterOperator createParameterOperator(Long clusterId) {
        return createObOperator(clusterId).parameter();
    }

    public ResourceOperator createResourceOperator(Long clusterId) {
        return createObOperator(clusterId).resource();
    }
}
