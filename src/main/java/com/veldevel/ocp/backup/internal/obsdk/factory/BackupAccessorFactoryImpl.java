/*
 * Creates accessors for backup task metadata and for tenant connections. A task accessor is built
 * from a meta database config found by config name. The name comes from the cluster's backup
 * strategy, from a storage config, or, without a strategy, from the first fitting agent service,
 * preferring a running one. Tenant accessors connect as the super user of the tenant's mode, fail
 * fast when ObSdkContext marks the properties as failed, and are cached by BackupObAccessors.
 */
package com.veldevel.ocp.backup.internal.obsdk.factory;

import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.obsdk.accessor.BackupObAccessor;
import com.veldevel.ocp.backup.BackupAccessorFactory;
import com.veldevel.ocp.backup.enums.AgentServiceStatus;
import com.veldevel.ocp.backup.enums.MetaDbConnectType;
import com.veldevel.ocp.backup.internal.agent.BackupRestoreAgentService;
import com.veldevel.ocp.backup.internal.obsdk.BackupObAccessors;
import com.veldevel.ocp.backup.internal.obsdk.BackupTaskAccessor;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.utils.BackupAgentUtils;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.model.MetaDbConnectConfig;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.BackupRestoreAgentServiceInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.ObSdkContext;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.service.ob.obsdk.factory.ConnectPropertiesBuilder;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BackupAccessorFactoryImpl implements BackupAccessorFactory {

    @Autowired
    private BackupRestoreAgentService backupRestoreService;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private BackupModelConvertService backupModelConvertService;

    @Autowired
    private BackupAgentUtils backupAgentUtils;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ConnectPropertiesBuilder connectPropertiesBuilder;

    /**
     * Every path that builds a task accessor ends here, so the connect-type check applies to all
     * of them.
     */
    @Override
    public BackupTaskAccessor createTaskAccessor(MetaDbConnectConfig config) {
        // Any other connect type, including a null one, is rejected with a parameter-invalid
        // error.
        if (config.getMetaDbConnectType() == MetaDbConnectType.CONNECT_TYPE_JDBC_PARAS) {
            return new BackupTaskAccessor(config.getJdbcProperties());
        }
        throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_PARAMETER_INVALID);
    }


    @Override
    public BackupTaskAccessor createTaskAccessorFromOcpBackupObjectWithStrategy(OcpBackupObject ocpBackupObject) {
        // The cluster's strategy supplies the agent config name, which is then resolved to a meta
        // database config.
        String agentConfigName = backupStrategyService.getBackupConfigName(ocpBackupObject.getClusterId());
        MetaDbConnectConfig metaConfig = backupRestoreService.getMetaDbConfigFromConfigName(agentConfigName);
        return createTaskAccessor(metaConfig);
    }


    @Override
    public BackupTaskAccessor createTaskAccessorFromObBackupServiceStorageConfig(ObBackupServiceStorageConfig obBackupServiceStorageConfig) {
        MetaDbConnectConfig metaConfig =
                backupRestoreService.getMetaDbConfigFromConfigName(obBackupServiceStorageConfig.getBackupConfigName());
        return createTaskAccessor(metaConfig);
    }


    /**
     * Serves both query-param methods. It returns null rather than throwing when there is no
     * strategy and no fitting service, so callers can receive a null accessor.
     */
    private BackupTaskAccessor createTaskAccessorFromObBackupObject(ObBackupObject obBackupObject) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);

        // hasStrategy receives the original object, while the strategy path uses the converted
        // one, whose cluster id selects the config name.
        if (backupStrategyService.hasStrategy(obBackupObject)) {
            return createTaskAccessorFromOcpBackupObjectWithStrategy(ocpBackupObject);
        } else {
            List<BackupRestoreAgentServiceInfo> services = backupRestoreService.listAllBackupRestoreServiceInfo();
            // checkObBackupCondition sits inside the filter, so it runs once per listed service
            // with the same cluster id. A service is kept only if it can back up for the returned
            // agent meta DB schema.
            services = services.stream()
                    .filter(serviceInfo -> serviceInfo.canBackupForAgentDbSchema(
                            backupAgentUtils.checkObBackupCondition(ocpBackupObject.getClusterId())
                                    .getAgentMetaDbSchema()))
                    .collect(Collectors.toList());

            if (CollectionUtils.isEmpty(services)) {
                log.info("cluster {} has no strategy and no available service", obBackupObject);
                return null;
            }


            // Running services win, and without any the first fitting service is used anyway. For
            // example, [A stopped, B running] picks B, while [A stopped, C stopped] picks A.
            List<BackupRestoreAgentServiceInfo> normalServices = services.stream()
                    .filter(service -> service.getAgentServiceStatus() == AgentServiceStatus.RUNNING)
                    .collect(Collectors.toList());
            BackupRestoreAgentServiceInfo matchService;
            if (CollectionUtils.isEmpty(normalServices)) {
                matchService = services.get(0);
            } else {
                matchService = normalServices.get(0);
            }

            // The chosen service's default backup config name is resolved the same way as in the
            // strategy path.
            MetaDbConnectConfig metaConfig =
                    backupRestoreService.getMetaDbConfigFromConfigName(matchService.getDefaultBackupConfigName());
            return createTaskAccessor(metaConfig);
        }

    }

    @Override
    public BackupTaskAccessor createTaskAccessorFromQueryDataBackupTaskParam(QueryDataBackupTaskParam param) {

        return createTaskAccessorFromObBackupObject(param.getObBackupObject());
    }

    @Override
    public BackupTaskAccessor createTaskAccessorFromQueryLogBackupTaskParam(QueryLogBackupTaskParam param) {

        return createTaskAccessorFromObBackupObject(param.getObBackupObject());
    }

    @Override
    public BackupObAccessor createBackupObAccessor(Long tenantId) {
        ConnectProperties connectProperties = buildConnectProperties(tenantId);
        return createBackupObAccessor(connectProperties);
    }

    /**
     * Callers with ready connection properties can use this overload directly. It applies the same
     * fail-fast check and error mapping, reporting only the tenant name.
     */
    public BackupObAccessor createBackupObAccessor(ConnectProperties connectProperties) {
        if (ObSdkContext.connectFailed(connectProperties)) {
            log.info("get connect state from obsdk context, state: false, connectProperties:{}",connectProperties);
            throw new UnexpectedException(ErrorCodes.OB_TENANT_CONNECT_FAILED, new Object[]{connectProperties.getTenantName()});
        }
        try {
            return BackupObAccessors.newBackupObAccessor(connectProperties);
        } catch (ConnectorInitFailedException e) {
            // Recording the failure makes the connectFailed check at the top reject later attempts
            // before any reconnect.
            ObSdkContext.setConnectState(connectProperties, false);
            log.error("[BackupObAccessorFactory] create tenant accessor failed, error message:{}", e.getMessage());
            throw new UnexpectedException(ErrorCodes.OB_TENANT_CONNECT_FAILED,
                    new Object[]{connectProperties.getTenantName()});

        }
    }


    private ConnectProperties buildConnectProperties(Long tenantId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        // The user is taken from the tenant's mode rather than from a fixed name.
        String dbUser = tenantEntity.getMode().getSuperUser();
        return connectPropertiesBuilder.buildConnectProperties(tenantEntity, dbUser, null);
    }

    @Override
    public BackupAccessor createBackupAccessor(Long tenantId) {

        // Goes through the cached-accessor path and returns only its backup part.
        BackupObAccessor backupObAccessor = createBackupObAccessor(tenantId);

        return backupObAccessor.backup();
    }

}
