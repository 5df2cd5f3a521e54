/*
 * Manages backup and restore agent services: it lists candidate hosts and agent install packages,
 * builds a default configuration template, and drives each service's lifecycle. Creation and
 * configuration updates persist config, storage and service records through the agent service,
 * then submit agent ops tasks. Lifecycle actions (deploy, upgrade, update config, start, stop,
 * restart, uninstall) submit one task per host and, for some actions, first mark hosts and the
 * service with a transitional status. The only shared state is the injected collaborators and two
 * property values. The install and update paths both overwrite the request's storage alarm
 * threshold before anything is compared or saved.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.logical.agent;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.entity.OcpBackupConfigMetaEntity;
import com.veldevel.ocp.backup.entity.OcpBackupRestoreConfigEntity;
import com.veldevel.ocp.backup.entity.OcpBackupRestoreServiceEntity;
import com.veldevel.ocp.backup.enums.AgentServiceStatus;
import com.veldevel.ocp.backup.enums.AgentStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.enums.BackupHostOpsType;
import com.veldevel.ocp.backup.enums.ObBackupAgentOpsTaskType;
import com.veldevel.ocp.backup.internal.agent.BackupRestoreAgentService;
import com.veldevel.ocp.backup.internal.configuration.BackupDataConfiguration;
import com.veldevel.ocp.backup.internal.configuration.model.AgentConfigTemplates;
import com.veldevel.ocp.backup.internal.configuration.model.AgentObRelationConfig;
import com.veldevel.ocp.backup.internal.facadeimpl.common.BackupCommonServiceImpl;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.backup.internal.utils.BackupAgentUtils;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.internal.utils.BackupParamSecurityUtils;
import com.veldevel.ocp.backup.model.ObBackupCondition;
import com.veldevel.ocp.backup.model.configuration.AgentConfigItem;
import com.veldevel.ocp.backup.model.configuration.AgentMetaDbInfo;
import com.veldevel.ocp.backup.model.dto.BackupHost;
import com.veldevel.ocp.backup.model.dto.BackupHostInfo;
import com.veldevel.ocp.backup.model.dto.BackupRestoreAgentServiceInfo;
import com.veldevel.ocp.backup.model.dto.ConfigIdAndTypeInfo;
import com.veldevel.ocp.backup.model.dto.DefaultConfigTemplate;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.OcpBackupStorage;
import com.veldevel.ocp.backup.model.dto.request.BackupRestoreAgentParam;
import com.veldevel.ocp.backup.model.dto.request.BackupRestoreAgentServiceConfigParam;
import com.veldevel.ocp.backup.model.dto.response.BackupAgentOpsResponse;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton implementing IBackupAgentManager; its fields are injected once and are not
 * reassigned by any method, so calls share no per-request state.
 */
@Service
@Slf4j
public class BackupAgentManager implements IBackupAgentManager {

    @Autowired
    private HostService hostService;

    @Autowired
    private BackupModelConvertService backupModelConvertService;

    @Autowired
    private BackupOcpTaskManager backupOcpTaskManager;

    @Autowired
    private BackupRestoreAgentService backupRestoreService;

    @Autowired
    private OcpClusterProperty.MetaDbProperties metaDbProperties;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    @Autowired
    private BackupAgentUtils backupAgentUtils;

    @Autowired
    private BackupDataConfiguration backupDataConfiguration;

    @Autowired
    private BackupStorageConfigService backupStorageConfigService;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private BackupParamSecurityUtils backupParamSecurityUtils;

    /**
     * Base URL of the site property (falling back to the local default) with "/services" appended;
     * getDefaultConfigTemplate passes it into every template item.
     */
    @Value("${ocp.site.url:http://localhost:8080}/services")
    private String apiUrl;

    /**
     * Prepended to each agent meta-db schema name in getAgentMetaDbInfoList; it defaults to
     * "backup" when the property is absent.
     */
    @Value("${backup.dbname.prefix:backup}")
    private String backupDbNamePrefix;

    /**
     * Returns every host available for any of the four listed service types, including OB cluster
     * hosts, converted one by one to BackupHost.
     */
    @Override
    public List<BackupHost> getAvailableBackupHostList(AgentType agentType, Pageable pageable) {
        List<Host> hosts = hostService.findAvailableHosts(
                Arrays.asList(HostServiceType.BACKUP_AGENT, HostServiceType.RESTORE_AGENT,
                        HostServiceType.BACKUP_RESTORE_AGENT, HostServiceType.OB_CLUSTER));
        return hosts.stream().map(BackupHost::transferFromHost).collect(Collectors.toList());
    }

    /**
     * Builds a list of install package file names. With no service id every package is returned.
     * Otherwise only packages for which needToUpgradeConfFileWhenRpmUpgrade(current, candidate) is
     * false are kept. The page is unpaged and its total equals the list size.
     */
    @Override
    public Page<String> getAgentRpmList(Long serviceId, Pageable pageable) {
        List<SoftwarePackageMeta> softwarePackageMetas =
                softwarePackageService.listPackageMetas(FileType.OB_BACKUP_AGENT_INSTALL_PACKAGE);
        List<String> rpms = softwarePackageMetas.stream().map(SoftwarePackageMeta::getFileName).collect(
                Collectors.toList());
        if (null == serviceId) {
            return new PageImpl<>(rpms, Pageable.unpaged(), rpms.size());
        }
        // The service's installed version is read once and compared against every candidate
        // package name in the filter below.
        String currentRpmVersion = backupRestoreService.getRpmVersion(serviceId);
        List<String> rpmListAfterFilter = rpms.stream()
                .filter(rpmVersion -> !backupAgentUtils.needToUpgradeConfFileWhenRpmUpgrade(currentRpmVersion,
                        rpmVersion))
                .collect(Collectors.toList());
        return new PageImpl<>(rpmListAfterFilter, Pageable.unpaged(), rpmListAfterFilter.size());
    }

    /**
     * Gives each configured meta-db entry a dynamic name made of the prefix and the schema name,
     * then returns those entries. For example, prefix "backup" and schema "_meta" give
     * "backup_meta". The result stays the same on repeated calls because it is rebuilt from
     * getAgentMetaDbName and never from the dynamic name itself.
     */
    public List<AgentMetaDbInfo> getAgentMetaDbInfoList() {
        AgentObRelationConfig metaCfg = backupAgentUtils.getAgentObRelationConfig();
        List<AgentMetaDbInfo> agentMetaDbList = new ArrayList<>();
        metaCfg.getAgentObRelationMetas().forEach(meta -> {
            String metaSchema = meta.getAgentMetaDbInfo().getAgentMetaDbName();
            meta.getAgentMetaDbInfo().setDynamicAgentMetaDbName(backupDbNamePrefix + metaSchema);
            agentMetaDbList.add(meta.getAgentMetaDbInfo());
        });
        return agentMetaDbList;
    }

    /**
     * Assembles the template shown when creating a service: configured agent items, each tagged
     * with its agent type and filled with meta-db connection values, plus the agent-type options,
     * the storage-type options and the meta-db list.
     */
    @Override
    public DefaultConfigTemplate getDefaultConfigTemplate() {
        AgentConfigTemplates agentConfigTemplates = backupDataConfiguration.getAgentConfigTemplates();
        List<AgentConfigItem> agentDefaultConfigItemList = new ArrayList<>();
        agentConfigTemplates.getAgentConfigTemplates().forEach(
                agentConfigTemplate -> agentConfigTemplate.getAgentConfigItems().forEach(agentConfigItem -> {
                    // Only items that are read-only or must be configured go into the template;
                    // all other items of a template are left out.
                    if (agentConfigItem.isReadonly() || agentConfigItem.isNeedConfig()) {
                        agentConfigItem.setAgentType(agentConfigTemplate.getAgentType());
                        agentDefaultConfigItemList.add(agentConfigItem);
                    }
                }));

        // Splits the meta-db username into user, tenant and cluster. Each offset skips one
        // separator after the previous part. For user@tenant#cluster, userName has length 4, the
        // tenant starts at index 5, and the cluster starts at 4+1+6+1=12.
        String userName = StringUtils.substring(metaDbProperties.getUsername(), 0, "@");
        String tenantName;
        String clusterName;
        // Without a '#' the tenant is everything after the user and its separator, and the cluster
        // name is left empty.
        if (StringUtils.containsAny(metaDbProperties.getUsername(), "#")) {
            tenantName =
                    StringUtils.substring(metaDbProperties.getUsername(), userName.length() + 1, "#");
            clusterName = StringUtils.substring(metaDbProperties.getUsername(),
                    userName.length() + 1 + tenantName.length() + 1);
        } else {
            tenantName = StringUtils.substring(metaDbProperties.getUsername(), userName.length() + 1);
            clusterName = "";
        }

        // Every kept item receives the same API URL, meta-db host, port, cluster, tenant, user and
        // password.
        agentDefaultConfigItemList.forEach(
                agentConfigItem -> agentConfigItem.transferForDefaultTemplate(apiUrl, metaDbProperties.getHost(),
                        metaDbProperties.getPort(), clusterName, tenantName, userName,
                        metaDbProperties.getPassword()));
        // getAgentMetaDbInfoList runs here, so building the template also refreshes the dynamic
        // meta-db names.
        return DefaultConfigTemplate.builder()
                .configTypeOptionList(AgentType.getEnumNames())
                .storageTypeOptions(BackupStorageType.getValues())
                .templateItemList(agentDefaultConfigItemList)
                .agentMetaDbInfoList(getAgentMetaDbInfoList())
                .build();
    }

    /**
     * For each agent type in the request, validates and auto-fills its items, persists the config
     * meta and content under the service name, and appends the new config id with its type to the
     * caller's list. Install reads that list afterwards to decide on storage creation and to build
     * the service entity.
     */
    private void createConfigMetaAndConfContent(BackupRestoreAgentServiceConfigParam param,
            List<ConfigIdAndTypeInfo> configIdAndTypeInfoList) {
        param.getAgentTypeAndConfigItemsMap().forEach((agentType, agentConfigItems) -> {

            List<OcpBackupConfigMetaEntity> createConfigItemList =
                    backupRestoreService.checkAndAutoFillAgentConfig(agentType, agentConfigItems,
                            param.getName(), param.getObBackupStorageParam());
            OcpBackupRestoreConfigEntity configEntity =
                    backupRestoreService.createConfigMetaAndConfContent(param.getName(), agentType,
                            createConfigItemList);
            // Anonymous subclass with an instance initializer; the entity id is cast to long for
            // the config id.
            configIdAndTypeInfoList.add(new ConfigIdAndTypeInfo() {
                {
                    setConfigId((long) configEntity.getId());
                    setAgentType(agentType);
                }
            });
        });
    }

    /**
     * Runs in one transaction in this order: force the alarm threshold, reject a duplicate name,
     * create the per-type configs, create storage if any config can back up, insert the service
     * with every host DEPLOYING, then submit one deploy task per host. The returned tasks appear
     * in the same order as hostIdList.
     */
    @Override
    @Transactional
    public List<TaskInstance> installBackupRestoreAgentService(BackupRestoreAgentServiceConfigParam param) {
        // The requested alarm threshold is replaced by the common default whenever a storage param
        // is present.
        prehandleBackupStorageAlarmThreshold(param);
        // The name check comes before any config is written, so a duplicate name fails without
        // creating config records.
        if (backupRestoreService.existsBackupServiceInfoNameEqualTo(param.getName())) {
            throw new UnexpectedException(ErrorCodes.BACKUP_CONFIG_NAME_EXISTED, param.getName());
        }

        List<ConfigIdAndTypeInfo> configIdAndTypeInfoList = new ArrayList<>();
        createConfigMetaAndConfContent(param, configIdAndTypeInfoList);
        OcpBackupStorage storageConfig = null;
        // Storage is created only when some config is of type BACKUP or BACKUP_RESTORE. A service
        // with only RESTORE configs passes a null storage config to the converter.
        if (configIdAndTypeInfoList.stream()
                .filter(configIdAndTypeInfo -> configIdAndTypeInfo.getAgentType() == AgentType.BACKUP
                        || configIdAndTypeInfo.getAgentType() == AgentType.BACKUP_RESTORE)
                .findAny().isPresent()) {
            // The storage record is owned by the current user's name as reported by the
            // authentication facade.
            storageConfig = backupStorageConfigService
                    .createStorageConfig(new OcpBackupStorage(param.getObBackupStorageParam()),
                            authenticationFacade.currentUserName());
        }

        //save the service with its hosts in deploying state
        List<BackupHostInfo> backupHostInfos = new ArrayList<>();
        // Each requested host is recorded as DEPLOYING before its deploy task exists.
        param.getHostIdList().forEach(hostId -> {
            BackupHostInfo backupHostInfo = new BackupHostInfo(hostId, AgentStatus.DEPLOYING);
            backupHostInfos.add(backupHostInfo);
        });

        OcpBackupRestoreServiceEntity ocpBackupRestoreAgentServiceEntity =
                backupModelConvertService.convertToOcpBackupRestoreAgentServiceDo(param, configIdAndTypeInfoList,
                        backupHostInfos,
                        storageConfig != null ? storageConfig.convertToObBackupStorageConfig() : null);
        // The deploy tasks below read the entity id after this insert, so the insert must come
        // before task submission.
        backupRestoreService.insertSelective(ocpBackupRestoreAgentServiceEntity);

        //submit task
        List<TaskInstance> taskInstanceList = new ArrayList<>();
        // Each deploy task carries the requested package version and the request's agent type.
        param.getHostIdList().forEach(hostId -> {
            TaskInstance taskInstance = backupOcpTaskManager.submitAgentOpsTask(BackupRestoreAgentParam.builder()
                    .serviceId(ocpBackupRestoreAgentServiceEntity.getId())
                    .hostId(hostId)
                    .version(param.getRpmVersion())
                    .agentType(param.getAgentType())
                    .taskType(BackupHostOpsType.BACKUP_OPS_DEPLOY)
                    .build());
            taskInstanceList.add(taskInstance);
        });
        return taskInstanceList;
    }

    /**
     * Filters every known service by type and status. A null list skips that filter, while an
     * empty list removes every service because no element can match. The result is an unpaged page
     * whose total is the match count.
     */
    @Override
    public Page<BackupRestoreAgentServiceInfo> listBackupRestoreAgentServices(List<AgentType> agentTypeList,
            List<AgentServiceStatus> agentServiceStatusList) {
        Stream<BackupRestoreAgentServiceInfo> stream = backupRestoreService.listAllBackupRestoreServiceInfo().stream();
        if (agentTypeList != null) {
            stream = stream.filter(service -> agentTypeList.stream().filter(
                    agentType -> service.getAgentType() == agentType).findAny().isPresent());
        }
        if (agentServiceStatusList != null) {
            stream = stream.filter(service -> agentServiceStatusList.stream().filter(
                    status -> service.getAgentServiceStatus() == status).findAny().isPresent());
        }
        List<BackupRestoreAgentServiceInfo> serviceInfoList = stream.collect(Collectors.toList());
        return new PageImpl<>(serviceInfoList, Pageable.unpaged(), serviceInfoList.size());
    }

    /**
     * A null or empty host list is rejected before anything is read. For each host, the service
     * gains the host as DEPLOYING and then a deploy task is submitted with the version and type
     * stored on the service.
     */
    @Override
    public List<TaskInstance> addBackupRestoreMachines(Long serviceId, List<Long> hostIdList) {
        if (CollectionUtils.isEmpty(hostIdList)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "hostIdList");
        }
        OcpBackupRestoreServiceEntity service = backupRestoreService.getBackupRestoreService(serviceId);
        List<TaskInstance> dagList = new ArrayList<>();
        hostIdList.forEach(hostId -> {
            backupRestoreService.addHostToService(serviceId, hostId, AgentStatus.DEPLOYING);
            TaskInstance taskInstance = backupOcpTaskManager.submitAgentOpsTask(BackupRestoreAgentParam.builder()
                    .serviceId(serviceId)
                    .hostId(hostId)
                    .version(service.getRpmVersion())
                    .agentType(AgentType.fromValue(service.getType()))
                    .taskType(BackupHostOpsType.BACKUP_OPS_DEPLOY)
                    .build());
            dagList.add(taskInstance);
        });
        return dagList;
    }

    /**
     * Submits an upgrade task to the given version for every host currently in the service. Each
     * host is marked UPGRADING right after its task, and the service is marked UPGRADING once all
     * tasks are submitted.
     */
    @Override
    public List<TaskInstance> upgradeBackupRestoreAgentService(Long serviceId, String rpmVersion) {
        BackupRestoreAgentServiceInfo serviceInfo = backupRestoreService.getBackupServiceInfoById(serviceId);
        List<TaskInstance> taskList = new ArrayList<>();
        serviceInfo.getHostList().forEach(host -> {
            TaskInstance taskInstance = backupOcpTaskManager.submitAgentOpsTask(BackupRestoreAgentParam.builder()
                    .serviceId(serviceId)
                    .hostId(host.getHostId())
                    .version(rpmVersion)
                    .agentType(serviceInfo.getAgentType())
                    .taskType(BackupHostOpsType.BACKUP_OPS_UPGRADE)
                    .build());
            taskList.add(taskInstance);
            backupRestoreService.updateHostStatus(serviceId, host.getHostId(), AgentStatus.UPGRADING);
        });
        backupRestoreService.updateServiceStatus(serviceId, AgentServiceStatus.UPGRADING);
        return taskList;
    }

    /**
     * Returns true at the first auto-filled request item that either has no entry with the same
     * item name in the stored config or has a different value. BACKUP is compared with the default
     * backup config and every other type with the default restore config. Items present only in
     * the stored config are not checked.
     */
    private boolean needToRestartAgentToUpdateConfig(BackupRestoreAgentServiceConfigParam param,
            BackupRestoreAgentServiceInfo backupRestoreAgentServiceInfo) {
        for (Map.Entry<AgentType, List<AgentConfigItem>> entry : param.getAgentTypeAndConfigItemsMap()
                .entrySet()) {
            // Auto-fill runs before comparing so that filled-in defaults are compared too, not
            // only the values the user sent.
            List<OcpBackupConfigMetaEntity> metaEntitiesOfParam = backupRestoreService.checkAndAutoFillAgentConfig(
                    entry.getKey(), entry.getValue(), param.getName(), param.getObBackupStorageParam());
            for (OcpBackupConfigMetaEntity meta : metaEntitiesOfParam) {
                List<OcpBackupConfigMetaEntity> currentMetaEntitiesOfOneType =
                        backupRestoreService.getConfigMetaListFromConfigName(
                                entry.getKey() == AgentType.BACKUP
                                        ? backupRestoreAgentServiceInfo.getDefaultBackupConfigName()
                                        : backupRestoreAgentServiceInfo.getDefaultRestoreConfigName());
                Optional<OcpBackupConfigMetaEntity> anyMatch = currentMetaEntitiesOfOneType.stream().filter(
                        item -> StringUtils.equals(meta.getConfigItem(), item.getConfigItem())).findAny();
                // Reached when the stored config has no entry with this item name; a new item
                // counts as a change.
                if (!anyMatch.isPresent()) {
                    log.info("the value of item={} can not be found in params! old value={}", meta.getConfigItem(),
                            meta.getConfigValue());
                    return true;
                }
                boolean isSameValue =
                        StringUtils.equals(anyMatch.get().getConfigValue(), meta.getConfigValue());
                if (!isSameValue) {
                    log.info("the value of item={} has been changed! new value={}, old value={}",
                            meta.getConfigItem(), meta.getConfigValue(), anyMatch.get().getConfigValue());

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs in one transaction. The order is: load the service, force the alarm threshold, pass the
     * storage access key through decryption, then detect agent config changes. Agent config, clean
     * threshold and storage are then updated independently. The call fails only when none of the
     * three changed. taskIdList is empty unless the agent config changed.
     */
    @Override
    @Transactional
    public BackupAgentOpsResponse updateBackupRestoreAgentServiceConfig(Long serviceId,
            BackupRestoreAgentServiceConfigParam param) {
        BackupRestoreAgentServiceInfo backupServiceInfoById = backupRestoreService.getBackupServiceInfoById(serviceId);
        prehandleBackupStorageAlarmThreshold(param);
        // Runs before any comparison so that the storage change check and the stored update work
        // from the request value after decryption.
        preHandleBackupServiceStorageConfig(backupServiceInfoById, param);
        boolean agentConfigChanged = needToRestartAgentToUpdateConfig(param, backupServiceInfoById);
        List<Long> dagIdList = new ArrayList<>();
        if (agentConfigChanged) {
            // A changed agent config must be explicitly confirmed, because it triggers a
            // config-update task on every live host.
            if (!param.isConfirmToUpdateAgentConfig()) {
                throw new UnexpectedException(ErrorCodes.BACKUP_CONFIG_AGENT_CONFIG_HAS_CHANGED);
            }

            param.getAgentTypeAndConfigItemsMap().forEach((agentType, agentConfigItems) -> {
                // Each type's config is rewritten under the config id of the same type. If the
                // service has no config of that type, Optional.get throws NoSuchElementException.
                List<OcpBackupConfigMetaEntity> metaEntities = backupRestoreService.checkAndAutoFillAgentConfig(
                        agentType, agentConfigItems, param.getName(), param.getObBackupStorageParam());
                backupRestoreService.updateConfigMetaAndConfContent(backupServiceInfoById.getName(), agentType,
                        metaEntities, backupServiceInfoById.getConfigIdAndTypeInfoList().stream()
                                .filter(configIdAndTypeInfo -> configIdAndTypeInfo.getAgentType() == agentType)
                                .findAny().get().getConfigId());
            });

            //submit config update task on each host
            backupServiceInfoById.getHostList().forEach(host -> {
                // A host that no longer exists is removed from the service and gets no task.
                if (!hostService.hostExists(host.getHostId())) {
                    backupRestoreService.removeHostFromService(serviceId, host.getHostId());
                    return;
                }
                TaskInstance taskInstance = backupOcpTaskManager.submitAgentOpsTask(BackupRestoreAgentParam.builder()
                        .serviceId(serviceId)
                        .hostId(host.getHostId())
                        .agentType(backupServiceInfoById.getAgentType())
                        .taskType(BackupHostOpsType.BACKUP_OPS_UPDATE_LOG_TASK)
                        .build());
                // Only task ids are returned here, unlike install and upgrade, which return the
                // task instances.
                dagIdList.add(taskInstance.getId());
                backupRestoreService.updateHostStatus(serviceId, host.getHostId(), AgentStatus.UPDATING_CONFIG);
            });
            backupRestoreService.updateServiceStatus(serviceId, AgentServiceStatus.UPDATING_CONFIG);
        }
        // The stored service decides whether the log clean threshold differs from the request;
        // only then is the base config rewritten.
        boolean cleanPercentageThresholdChanged =
                backupServiceInfoById.needToUpdateLogCleanPercentageThreshold(param);
        if (cleanPercentageThresholdChanged) {
            backupRestoreService.updateBaseConfig(serviceId, param.getLogCleanPercentageThreshold());
        }
        boolean storageInfoChanged = backupServiceInfoById.needToUpdateStorageInfo(param);
        if (storageInfoChanged) {
            // The existing storage record, identified by the stored storage id, is updated and
            // then copied back onto the service.
            OcpBackupStorage ocpBackupStorage = backupStorageConfigService.updateStorageConfig(
                    backupServiceInfoById.getObBackupStorageConfig().getStorageId(),
                    new OcpBackupStorage(param.getObBackupStorageParam()));
            backupRestoreService.updateStorageConfig(serviceId, ocpBackupStorage.convertToObBackupStorageConfig());

        }
        // This check sits last so that a request changing only the threshold or the storage still
        // succeeds.
        if (!agentConfigChanged && !cleanPercentageThresholdChanged && !storageInfoChanged) {
            throw new UnexpectedException(ErrorCodes.BACKUP_AGENT_SERVICE_CONFIG_NO_CHANGE);
        }
        return BackupAgentOpsResponse.builder()
                .obBackupAgentOpsTaskType(ObBackupAgentOpsTaskType.UPDATE_AGENT_SERVICE_CONFIG)
                .beSuccessful(true)
                .taskIdList(dagIdList)
                .build();
    }

    /**
     * Does nothing when the service, its stored storage config, the request or its storage param
     * is null. Otherwise it passes the request's storage base info and the stored storage id to
     * decryptAccessKeyIfNeed.
     */
    private void preHandleBackupServiceStorageConfig(BackupRestoreAgentServiceInfo backupServiceInfoById,
            BackupRestoreAgentServiceConfigParam param) {
        if (backupServiceInfoById == null || backupServiceInfoById.getObBackupStorageConfig() == null
                || param == null || param.getObBackupStorageParam() == null) {
            return;
        }
        backupParamSecurityUtils.decryptAccessKeyIfNeed(backupServiceInfoById.getObBackupStorageConfig().getStorageId(),
                param.getObBackupStorageParam().getObBackupStorageBaseInfo());
    }

    /**
     * Overwrites any requested alarm threshold with the common default; a request without a
     * storage param is left unchanged.
     */
    private void prehandleBackupStorageAlarmThreshold(BackupRestoreAgentServiceConfigParam param) {
        if (param.getObBackupStorageParam() != null) {
            param.getObBackupStorageParam()
                    .setAlarmStoragePercentageThreshold(BackupCommonServiceImpl.defaultAlarmStoragePercentageThreshold);
        }
    }

    /**
     * Deletion is refused while any host remains, and the error carries the host count. Zero
     * deleted rows is reported as a missing service.
     */
    @Override
    @Transactional
    public BackupAgentOpsResponse deleteBackupRestoreAgentService(Long serviceId) {
        BackupRestoreAgentServiceInfo backupServiceInfoById = backupRestoreService.getBackupServiceInfoById(serviceId);
        if (CollectionUtils.isNotEmpty(backupServiceInfoById.getHostList())) {
            throw new UnexpectedException(ErrorCodes.BACKUP_NEW_AGENT_SERVICE_CANNOT_BE_DELETED_ERROR,
                    backupServiceInfoById.getHostList().size());
        }

        int affectedRows = backupRestoreService.deleteBackupRestoreService(serviceId);
        if (affectedRows < 1) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_REQUEST_OBJECT_NOT_EXISTED, serviceId);
        }
        return BackupAgentOpsResponse.builder()
                .obBackupAgentOpsTaskType(ObBackupAgentOpsTaskType.DELETE_AGENT_SERVICE)
                .beSuccessful(true)
                .build();
    }

    /**
     * Returns the service info exactly as the agent service loads it.
     */
    @Override
    public BackupRestoreAgentServiceInfo getBackupRestoreAgentService(Long serviceId) {
        return backupRestoreService.getBackupServiceInfoById(serviceId);
    }

    /**
     * Shared by start, stop, restart and uninstall. Every requested host is resolved against the
     * service before any task is submitted, so an unknown host aborts with no tasks. Hosts whose
     * status is not in preStatusList are skipped and logged, and an empty or null preStatusList
     * disables the check. Host statuses are not changed here.
     */
    private List<TaskInstance> operateService(Long serviceId, List<Long> hostIdList,
            BackupHostOpsType backupHostOpsType, List<AgentStatus> preStatusList) {
        if (CollectionUtils.isEmpty(hostIdList)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_PARAMETER_INVALID);
        }
        BackupRestoreAgentServiceInfo serviceInfo = backupRestoreService.getBackupServiceInfoById(serviceId);
        List<BackupHost> backupHosts = hostIdList.stream().map(hostId -> serviceInfo.findByHostId(hostId)
                .orElseGet(() -> {
                    log.error("host {} not found in service {}", hostId, serviceId);
                    throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_PARAMETER_INVALID);
                })).collect(Collectors.toList());
        List<BackupHost> wrongStatusHostList = new ArrayList<>();
        List<TaskInstance> successTaskList = new ArrayList<>();
        for (BackupHost host : backupHosts) {
            // With hosts [1, 2], preStatusList [OFFLINE], host 1 OFFLINE and host 2 ONLINE, only
            // host 1 gets a task and host 2 is logged as a warning.
            if (CollectionUtils.isNotEmpty(preStatusList) && !preStatusList.contains(host.getAgentStatus())) {
                wrongStatusHostList.add(host);
                continue;
            }
            TaskInstance taskInstance = backupOcpTaskManager.submitAgentOpsTask(BackupRestoreAgentParam.builder()
                    .serviceId(serviceId)
                    .hostId(host.getHostId())
                    .agentType(serviceInfo.getAgentType())
                    .taskType(backupHostOpsType)
                    .build());
            successTaskList.add(taskInstance);
        }
        if (CollectionUtils.isNotEmpty(wrongStatusHostList)) {
            log.warn("hosts {} in wrong status, expected {}, actual {}",
                    wrongStatusHostList.stream().map(BackupHost::getHostId).collect(Collectors.toList()), preStatusList,
                    wrongStatusHostList.stream().map(BackupHost::getAgentStatus).collect(Collectors.toList()));
        }
        // The call fails only when no host qualified, so a partial match still returns the
        // submitted tasks.
        if (CollectionUtils.isEmpty(successTaskList)) {
            List<AgentStatus> agentStatusList = wrongStatusHostList.stream()
                    .map(BackupHost::getAgentStatus).collect(Collectors.toList());
            // The service is read again here just to get its name for the error.
            String serviceName = backupRestoreService.getBackupServiceInfoById(serviceId).getName();
            throw new UnexpectedException(ErrorCodes.BACKUP_AGENT_SERVICE_OPERATE_HOST_PRE_STATUS_ERROR,
                    serviceName, hostIdList, backupHostOpsType.getValue(), preStatusList, agentStatusList);
        }
        return successTaskList;
    }

    /**
     * Start is allowed only on hosts that are OFFLINE.
     */
    @Override
    public List<TaskInstance> startBackupRestoreAgentService(Long serviceId, List<Long> hostIdList) {
        return operateService(serviceId, hostIdList, BackupHostOpsType.BACKUP_OPS_START,
                Collections.singletonList(AgentStatus.OFFLINE));
    }

    /**
     * Stop is allowed only on hosts that are ONLINE.
     */
    @Override
    public List<TaskInstance> stopBackupRestoreAgentService(Long serviceId, List<Long> hostIdList) {
        return operateService(serviceId, hostIdList, BackupHostOpsType.BACKUP_OPS_STOP,
                Collections.singletonList(AgentStatus.ONLINE));
    }

    /**
     * Uninstall always accepts OFFLINE hosts. When the service is not RUNNING, hosts still
     * DEPLOYING or UPGRADING are accepted as well, so a stalled deployment or upgrade can be
     * removed.
     */
    @Override
    public List<TaskInstance> uninstallBackupRestoreAgentService(Long serviceId, List<Long> hostIdList) {
        BackupRestoreAgentServiceInfo serviceInfo = backupRestoreService.getBackupServiceInfoById(serviceId);
        List<AgentStatus> preStatusList = new ArrayList<>();
        preStatusList.add(AgentStatus.OFFLINE);
        if (serviceInfo.getAgentServiceStatus() != AgentServiceStatus.RUNNING) {
            preStatusList.add(AgentStatus.DEPLOYING);
            preStatusList.add(AgentStatus.UPGRADING);
        }
        return operateService(serviceId, hostIdList, BackupHostOpsType.BACKUP_OPS_UNINSTALL, preStatusList);
    }

    /**
     * Restart is allowed only on hosts that are ONLINE.
     */
    @Override
    public List<TaskInstance> restartBackupRestoreAgentService(Long serviceId, List<Long> hostIdList) {
        return operateService(serviceId, hostIdList, BackupHostOpsType.BACKUP_OPS_RESTART,
                Collections.singletonList(AgentStatus.ONLINE));
    }

    /**
     * Lists the storage targets usable for a cluster. It takes every service, keeps those that can
     * back up for the meta-db schema reported by the cluster check and that are RUNNING, and maps
     * each to its storage config with the ids of its hosts.
     */
    public List<ObBackupServiceStorageConfig> getAvailableStorageList(Long clusterId) {
        Page<BackupRestoreAgentServiceInfo> backupRestoreAgentServiceInfos =
                listBackupRestoreAgentServices(null, null);

        ObBackupCondition obBackupCondition = backupAgentUtils.checkObBackupCondition(clusterId);

        return backupRestoreAgentServiceInfos.get()
                .filter(serviceInfo -> serviceInfo.canBackupForAgentDbSchema(obBackupCondition.getAgentMetaDbSchema()))
                .filter(service -> service.getAgentServiceStatus() == AgentServiceStatus.RUNNING)
                .map(service -> ObBackupServiceStorageConfig.fromLogical(service.getId(), service.getName(),
                        service.getObBackupStorageConfig(),
                        service.getHostList().stream().map(BackupHost::getHostId).collect(Collectors.toList())))
                .collect(Collectors.toList());
    }
}
