/*
 * Base for Spring factories that give out backup operators for a cluster, connecting to its sys
 * tenant in MySQL mode with a user chosen by each subclass. Every create method goes through
 * createBackupObOperator. That method builds connection properties from the cluster record and
 * refuses early when ObSdkContext already marks them as failed. Otherwise it asks
 * BackupObOperators for a cached or new bundle. A connector init failure is recorded in
 * ObSdkContext and rethrown as a cluster-connect error.
 */
package com.veldevel.ocp.backup.internal.obsdk.factory;

import com.veldevel.backup.core.obsdk.operator.BackupObOperator;
import com.veldevel.backup.core.obsdk.operator.LogicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.MysqlPhysicalTenantWithSysBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalSecondaryBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalTenantWithSysBackupOperator;
import com.veldevel.backup.core.obsdk.operator.object.MysqlObjectOperator;
import com.veldevel.ocp.backup.BackupObOperatorFactory;
import com.veldevel.ocp.backup.internal.obsdk.BackupObOperators;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.ObSdkContext;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.service.ob.obsdk.factory.ConnectPropertiesBuilder;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public abstract class AbstractBackupObOperatorFactory implements BackupObOperatorFactory {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ConnectPropertiesBuilder connectPropertiesBuilder;

    /**
     * Subclasses supply the database user; a null return makes buildConnectProperties fail before
     * any cluster lookup.
     */
    abstract public String getDbUser();

    @Override
    public BackupObOperator createBackupObOperator(Long clusterId) {
        ConnectProperties connectProperties = buildConnectProperties(clusterId);

        // Checking the recorded state first skips a connection attempt already known to fail; the
        // error carries the cluster name and user name.
        if (ObSdkContext.connectFailed(connectProperties)) {
            log.info("get connect state from obsdk context, state: false, connectProperties:{}",connectProperties);
            throw new UnexpectedException(ErrorCodes.OB_CLUSTER_CONNECT_FAILED,
                    new Object[]{connectProperties.getClusterName(), connectProperties.getUsername()});
        }
        try {
            return BackupObOperators.newBackupObOperator(connectProperties);
        } catch (ConnectorInitFailedException e) {
            // The failure is recorded before rethrowing so that the connectFailed check above can
            // reject later calls without reconnecting.
            ObSdkContext.setConnectState(connectProperties, false);
            log.error("[AbstractBackupObOperatorFactory] create operator failed, error message:{}", e.getMessage());
            throw new UnexpectedException(ErrorCodes.OB_CLUSTER_CONNECT_FAILED,
                    new Object[]{connectProperties.getClusterName(), connectProperties.getUsername()});
        }
    }

    private ConnectProperties buildConnectProperties(Long clusterId) {
        String dbUser = getDbUser();

        // Validate.notNull throws a NullPointerException with the given message, so a null id or
        // user stops here before the cluster is read.
        Validate.notNull(clusterId, "clusterId not set");
        Validate.notNull(dbUser, "dbUser not set");

        ObTenantEntity tenantEntity = buildTenantSys(clusterId);
        return connectPropertiesBuilder.buildConnectProperties(tenantEntity, dbUser, null);
    }

    /**
     * Builds an unsaved tenant entity named sys in MySQL mode and tied to the cluster, so the
     * resulting properties pass the sys-tenant check in BackupObOperators.
     */
    private ObTenantEntity buildTenantSys(Long clusterId) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ObTenantEntity entity = new ObTenantEntity();
        entity.setName("sys");
        entity.setMode(TenantMode.MYSQL);
        entity.setObCluster(clusterEntity);
        return entity;
    }

    @Override
    public LogicalBackupOperator createLogicalBackupOperator(Long clusterId) {
        // Each typed method obtains the whole bundle, cached or new, and returns just one member
        // of it.
        BackupObOperator operator = createBackupObOperator(clusterId);
        return operator.logicalBackupOperator();
    }

    @Override
    public PhysicalBackupOperator createPhysicalBackupOperator(Long clusterId) {
        BackupObOperator operator = createBackupObOperator(clusterId);
        return operator.physicalBackupOperator();
    }

    @Override
    public PhysicalSecondaryBackupOperator createPhysicalSecondaryBackupOperator(Long clusterId) {
        BackupObOperator operator = createBackupObOperator(clusterId);
        return operator.physicalSecondaryBackupOperator();
    }

    @Override
    public PhysicalTenantWithSysBackupOperator createPhysicalTenantBackupOperator(Long clusterId, String tenantName) {
        Validate.notNull(tenantName, "tenant name cannot be null");
        BackupObOperator operator = createBackupObOperator(clusterId);

        PhysicalTenantWithSysBackupOperator backupOperator =
                operator.physicalTenantWithSysBackupOperator();
        // The cast requires the bundle's tenant-with-sys operator to be the MySQL implementation;
        // any other type throws ClassCastException before the tenant name is set.
        MysqlPhysicalTenantWithSysBackupOperator mysqlBackupOperator =
                (MysqlPhysicalTenantWithSysBackupOperator) backupOperator;
        mysqlBackupOperator.setTenantName(tenantName);
        return backupOperator;
    }

    @Override
    public MysqlObjectOperator createMysqlObjectOperator(Long clusterId) {
        BackupObOperator operator = createBackupObOperator(clusterId);

        return operator.mysqlObjectOperator();
    }

}
