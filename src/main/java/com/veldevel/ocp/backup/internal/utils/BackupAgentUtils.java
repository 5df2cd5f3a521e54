/*
 * Decides whether an OB cluster can be backed up, based on which agent meta database schema its
 * version maps to and which registered backup/restore agent services can serve that schema. The
 * agent-to-OB relation config maps both RPM short versions and OB versions to meta db names.
 * checkObBackupCondition uses that mapping to decide whether agents are needed at all.
 * checkObIsReadyToBackup combines that result with the cluster's backup strategy and the service
 * table to produce a ready flag, the matching service names and a localized hint.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.entity.OcpBackupRestoreServiceEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupRestoreServiceEntityExample;
import com.veldevel.ocp.backup.enums.AgentServiceStatus;
import com.veldevel.ocp.backup.internal.configuration.BackupDataConfiguration;
import com.veldevel.ocp.backup.internal.configuration.model.AgentObRelationConfig;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupRestoreServiceDao;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.model.ObBackupCondition;
import com.veldevel.ocp.backup.model.ObBackupConditionCheckResult;
import com.veldevel.ocp.backup.model.dto.BackupRestoreAgentServiceInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageConfig;
import com.veldevel.ocp.backup.utils.BackupUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackupAgentUtils {
    @Autowired
    private BackupDataConfiguration backupDataConfiguration;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private OcpBackupRestoreServiceDao ocpBackupRestoreServiceDao;

    @Autowired
    private BackupModelConvertService backupModelConvertService;

    @Autowired
    private I18nService i18nService;

    /**
     * Supplies the current user's locale for the localized hints built below.
     */
    @Autowired
    private AuthenticationFacade iAuthenticationFacade;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    public AgentObRelationConfig getAgentObRelationConfig() {
        return backupDataConfiguration.getAgentObRelationConfig();
    }

    /**
     * The RPM name is reduced to its short version before the lookup, so two RPMs with the same
     * short version resolve to the same meta db name.
     */
    public String getAgentMetaDbNameByRpmName(String rpmName) {
        String rpmShortVersion = BackupUtils.getShortRpmVersion(rpmName);
        AgentObRelationConfig metaCfg = backupDataConfiguration.getAgentObRelationConfig();
        return metaCfg.findAgentMetaDbNameByAgentShortVersion(rpmShortVersion);
    }

    /**
     * Returns false only when the two resolved meta db names compare equal; any change in the
     * mapped schema means the configuration file has to be upgraded along with the RPM.
     */
    public boolean needToUpgradeConfFileWhenRpmUpgrade(String oldRpmName, String newRpmName) {
        String oldDbName = getAgentMetaDbNameByRpmName(oldRpmName);
        String newDbName = getAgentMetaDbNameByRpmName(newRpmName);
        if (StringUtils.compare(oldDbName, newDbName) == 0) {
            return false;
        }
        return true;
    }

    public ObBackupCondition checkObBackupCondition(Long clusterId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        AgentObRelationConfig metaCfg = backupDataConfiguration.getAgentObRelationConfig();
        // A non-null meta db name means the version needs agents for both backup and restore, and
        // that name becomes the schema that services must support. A null name means neither
        // backup nor restore needs agents, and no schema is set.
        String metaDbName = metaCfg.findAgentMetaDbNameByObVersion(cluster.getObVersion());
        if (Optional.ofNullable(metaDbName).isPresent()) {
            return ObBackupCondition.builder().needAgentToBackup(true).needAgentToRestore(true)
                    .agentMetaDbSchema(metaDbName).build();
        }
        return ObBackupCondition.builder().needAgentToBackup(false).needAgentToRestore(false).build();
    }

    public ObBackupConditionCheckResult checkObIsReadyToBackup(Long clusterId, ObBackupStorageConfig obBackupStorageConfig) {
        ObBackupCondition obBackupCondition = checkObBackupCondition(clusterId);
        boolean needDependentOnAgents = obBackupCondition.getNeedAgentToBackup();
        // When the caller passes no storage config, the one in the cluster's backup strategy is
        // used; it may still be null, in which case storage does not narrow the service list
        // below.
        if (obBackupStorageConfig == null) {
            obBackupStorageConfig =
                    backupStrategyService.getClusterStrategy(clusterId).getObBackupServiceStorageConfig();
        }
        /*
         * Clusters that do not depend on agents are ready directly.
         * Otherwise, check whether OCP has agent services available for the cluster's agent meta db schema.
         */
        if (!needDependentOnAgents) {
            return ObBackupConditionCheckResult.builder().beReady(true).needDependentOnAgents(false).build();
        }
        // The example object carries no criteria, so every registered agent service row is loaded
        // and filtered in memory.
        List<OcpBackupRestoreServiceEntity> serviceEntities =
                ocpBackupRestoreServiceDao.selectByExample(new OcpBackupRestoreServiceEntityExample());
        List<BackupRestoreAgentServiceInfo> serviceList = new ArrayList<>();
        for (OcpBackupRestoreServiceEntity serviceEntity : serviceEntities) {
            BackupRestoreAgentServiceInfo serviceInfo =
                    backupModelConvertService.convertToBackupRestoreAgentServiceInfo(serviceEntity);
            // A service must support the cluster's agent meta db schema before any storage check
            // applies.
            if (!serviceInfo.canBackupForAgentDbSchema(obBackupCondition.getAgentMetaDbSchema())) {
                continue;
            }
            if (obBackupStorageConfig == null) {
                serviceList.add(serviceInfo);
                continue;
            }
            // With a storage config known, a service qualifies if its own config is equal to it,
            // or, whatever its own config, if the requested storage type is file storage.
            if (serviceInfo.getObBackupStorageConfig().equals(obBackupStorageConfig)) {
                serviceList.add(serviceInfo);
                continue;
            }
            if (obBackupStorageConfig.getObBackupStorageBaseInfo().getBackupStorageType() == BackupStorageType.BACKUP_STORAGE_FILE) {
                serviceList.add(serviceInfo);
            }
        }
        // Example: if services A (stopped) and B (running) both match, the result is ready with
        // names [B]. If only A matches, the result is not ready, lists [A] and carries the
        // not-running hint.
        if (CollectionUtils.isNotEmpty(serviceList)) {
            List<BackupRestoreAgentServiceInfo> runningServiceList = serviceList.stream()
                    .filter(service -> service.getAgentServiceStatus() == AgentServiceStatus.RUNNING)
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(runningServiceList)) {
                return ObBackupConditionCheckResult.builder().beReady(true).needDependentOnAgents(true)
                        .serviceNameList(runningServiceList.stream().map(
                                BackupRestoreAgentServiceInfo::getName).collect(Collectors.toList()))
                        .agentMetaDbSchema(obBackupCondition.getAgentMetaDbSchema())
                        .build();
            }
            List<String> serviceNameList = serviceList.stream().map(BackupRestoreAgentServiceInfo::getName).collect(Collectors.toList());
            return ObBackupConditionCheckResult.builder().beReady(false).needDependentOnAgents(true)
                    .serviceNameList(serviceNameList)
                    .agentMetaDbSchema(obBackupCondition.getAgentMetaDbSchema())
                    .errorCodes(ErrorCodes.BACKUP_NEW_AGENT_SERVICE_NOT_RUNNING)
                    .hint(i18nService.getLocalizedMessage(
                            ErrorCodes.BACKUP_NEW_AGENT_SERVICE_NOT_RUNNING, new Object[] {serviceNameList},
                            iAuthenticationFacade.currentLocale()))
                    .build();
        }
        // No service passed the schema and storage filters, so the hint names the missing schema
        // instead of listing services.
        return ObBackupConditionCheckResult.builder().beReady(false).needDependentOnAgents(true)
                .agentMetaDbSchema(obBackupCondition.getAgentMetaDbSchema())
                .errorCodes(ErrorCodes.BACKUP_NEW_AGENT_SERVICE_NO_AVAILABLE_SCHEMA_ERROR)
                .hint(i18nService.getLocalizedMessage(
                        ErrorCodes.BACKUP_NEW_AGENT_SERVICE_NO_AVAILABLE_SCHEMA_ERROR,
                        new Object[] {obBackupCondition.getAgentMetaDbSchema()},
                        iAuthenticationFacade.currentLocale()))
                .build();
    }
}
