/*
 * Manages backup/restore agent services kept in the meta database. It looks up service rows, edits
 * their host-list JSON, reads and writes agent config items (encrypted before they are stored),
 * resolves backup storage connect info and deletes services with their configs and storage. Host
 * edits all pass through updateHostInfoJson inside a three-attempt retryer, because that method
 * writes only when the stored host JSON still matches what it read. The migration path starts in
 * upgradeAgentsFromOldConfigToNewService, which groups old per-machine records. It then calls
 * upgradeOneGroupAgentsFromOldConfigToNewService once per group through the self proxy, so each
 * group runs in its own transaction.
 */
package com.veldevel.ocp.backup.internal.agent;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.entity.OcpBackupConfigMetaEntity;
import com.veldevel.ocp.backup.entity.OcpBackupRestoreConfigEntity;
import com.veldevel.ocp.backup.entity.OcpBackupRestoreMachineEntity;
import com.veldevel.ocp.backup.entity.OcpBackupRestoreServiceEntity;
import com.veldevel.ocp.backup.entity.OcpBackupStorageEntity;
import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupRestoreServiceEntityExample;
import com.veldevel.ocp.backup.entity.example.OcpBackupStrategyEntityExample;
import com.veldevel.ocp.backup.enums.AgentServiceStatus;
import com.veldevel.ocp.backup.enums.AgentStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.enums.BackupTaskType;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.configuration.BackupDataConfiguration;
import com.veldevel.ocp.backup.internal.configuration.model.AgentConfigTemplates;
import com.veldevel.ocp.backup.internal.configuration.model.AgentObRelationConfig;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupConfigMetaDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupRestoreConfigDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupRestoreMachineDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupRestoreServiceDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupStorageDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupStrategyDao;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.model.AgentTypeAndConfigNamePair;
import com.veldevel.ocp.backup.model.ConfigStorageInfo;
import com.veldevel.ocp.backup.model.MetaDbConnectConfig;
import com.veldevel.ocp.backup.model.OldAgentConfigConvertItem;
import com.veldevel.ocp.backup.model.configuration.AgentConfigItem;
import com.veldevel.ocp.backup.model.dto.BackupHostInfo;
import com.veldevel.ocp.backup.model.dto.BackupRestoreAgentServiceInfo;
import com.veldevel.ocp.backup.model.dto.ConfigIdAndTypeInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageConfig;
import com.veldevel.ocp.backup.model.dto.OcpBackupStorage;
import com.veldevel.ocp.backup.model.dto.OssAccessKey;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStorageParam;
import com.veldevel.ocp.backup.utils.BackupCryptoUtils;
import com.veldevel.ocp.backup.utils.BackupUtils;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class BackupRestoreAgentService {

    /**
     * Service rows hold the name, status, versions, encrypted storage config and a JSON array of
     * host id and agent status pairs.
     */
    @Autowired
    private OcpBackupRestoreServiceDao ocpBackupRestoreServiceDao;

    @Autowired
    private BackupModelConvertService backupModelConvertService;

    @Autowired
    private OcpBackupConfigMetaDao ocpBackupConfigMetaDao;

    @Autowired
    private OcpBackupRestoreConfigDao ocpBackupRestoreConfigDao;

    @Autowired
    private OcpBackupStorageDao ocpBackupStorageDao;

    /**
     * Source of the agent config templates and the agent/OB version relation tables used for
     * autofill and meta DB name lookups.
     */
    @Autowired
    private BackupDataConfiguration backupDataConfiguration;

    /**
     * Used only to test whether a strategy's cluster still exists before a service may be deleted.
     */
    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    @Autowired
    private OcpBackupStrategyDao ocpBackupStrategyDao;

    @Autowired
    private OcpBackupRestoreMachineDao ocpBackupRestoreMachineDao;

    @Autowired
    private HostService hostService;

    /**
     * Reserves and unreserves hosts for a host service type during migration.
     */
    @Autowired
    private HostServiceManager hostServiceManager;

    /**
     * Resolves the software package id recorded when a host is reserved.
     */
    @Autowired
    private SoftwarePackageService softwarePackageService;

    @Lazy
    @Autowired
    private BackupRestoreAgentService self;

    /**
     * Selects which edit updateHostInfoJson applies to the host list.
     */
    enum HostOperationType {
        ADD, UPDATE, REMOVE
    }

    /**
     * Retries on any exception and stops after three attempts in total. When the last attempt
     * fails, call throws, and the public host methods turn that into a single generic error code.
     */
    private Retryer retryer = RetryerBuilder.newBuilder()
            .retryIfException()
            .withStopStrategy(StopStrategies.stopAfterAttempt(3))
            .build();

    /**
     * Name equality is the only filter. If no row matches, it throws; if several match, the first
     * returned row is used.
     */
    public BackupRestoreAgentServiceInfo getBackupServiceInfoByName(String name) {
        OcpBackupRestoreServiceEntityExample entityExample = new OcpBackupRestoreServiceEntityExample();
        entityExample.createCriteria().andNameEqualTo(name);
        List<OcpBackupRestoreServiceEntity> serviceEntities = ocpBackupRestoreServiceDao.selectByExample(entityExample);
        if (CollectionUtils.isEmpty(serviceEntities)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_AGENT_SERVICE_NOT_FOUND_BY_NAME, name);
        }
        return backupModelConvertService.convertToBackupRestoreAgentServiceInfo(serviceEntities.get(0));
    }

    public boolean existsBackupServiceInfoNameEqualTo(String name) {
        OcpBackupRestoreServiceEntityExample entityExample = new OcpBackupRestoreServiceEntityExample();
        entityExample.createCriteria().andNameEqualTo(name);
        List<OcpBackupRestoreServiceEntity> serviceEntities = ocpBackupRestoreServiceDao.selectByExample(entityExample);
        return CollectionUtils.isNotEmpty(serviceEntities);
    }

    /**
     * Throws rather than returning null, so callers such as deleteBackupRestoreService can use the
     * result directly.
     */
    public BackupRestoreAgentServiceInfo getBackupServiceInfoById(Long serviceId) {
        OcpBackupRestoreServiceEntity serviceEntity = ocpBackupRestoreServiceDao.selectByPrimaryKey(serviceId);
        if (serviceEntity == null) {
            throw new UnexpectedException(ErrorCodes.BACKUP_AGENT_SERVICE_NOT_FOUND_BY_ID, serviceId);
        }
        return backupModelConvertService.convertToBackupRestoreAgentServiceInfo(serviceEntity);
    }

    /**
     * Any failure across the three attempts, including a lost optimistic update, surfaces as the
     * same error code, and the original exception is not attached.
     */
    public void updateHostStatus(Long serviceId, Long hostId, AgentStatus agentStatus) throws UnexpectedException {
        try {
            retryer.call(() -> {
                updateHostInfoJson(serviceId, hostId, agentStatus, HostOperationType.UPDATE);
                return null;
            });
        } catch (Exception e) {
            throw new UnexpectedException(ErrorCodes.BACKUP_NEW_AGENT_SERVICE_OPERATE_HOST_ERROR);
        }
    }

    /**
     * Adding a host that is already in the list leaves its stored status unchanged. The service
     * status is still recomputed and written.
     */
    public void addHostToService(Long serviceId, Long hostId, AgentStatus agentStatus) throws UnexpectedException {
        try {
            retryer.call(() -> {
                updateHostInfoJson(serviceId, hostId, agentStatus, HostOperationType.ADD);
                return null;
            });
        } catch (Exception e) {
            throw new UnexpectedException(ErrorCodes.BACKUP_NEW_AGENT_SERVICE_OPERATE_HOST_ERROR);
        }
    }

    /**
     * Passes a null status because REMOVE never reads it.
     */
    public void removeHostFromService(Long serviceId, Long hostId) throws UnexpectedException {
        try {
            retryer.call(() -> {
                updateHostInfoJson(serviceId, hostId, null, HostOperationType.REMOVE);
                return null;
            });
        } catch (Exception e) {
            throw new UnexpectedException(ErrorCodes.BACKUP_NEW_AGENT_SERVICE_OPERATE_HOST_ERROR);
        }
    }

    /**
     * updateByExampleSelective writes only non-null fields of the record, so only rpm version and
     * version change; a null argument leaves that column as it was.
     */
    public void updateServiceVersion(Long serviceId, String rpmVersion, String version) {
        OcpBackupRestoreServiceEntityExample entityExample = new OcpBackupRestoreServiceEntityExample();
        entityExample.createCriteria().andIdEqualTo(serviceId);

        OcpBackupRestoreServiceEntity record = new OcpBackupRestoreServiceEntity();
        record.setRpmVersion(rpmVersion);
        record.setVersion(version);

        ocpBackupRestoreServiceDao.updateByExampleSelective(record, entityExample);
    }

    /**
     * Sets the status directly. The next host edit recomputes it from the host list and overwrites
     * it.
     */
    public void updateServiceStatus(Long serviceId, AgentServiceStatus serviceStatus) {
        OcpBackupRestoreServiceEntityExample entityExample = new OcpBackupRestoreServiceEntityExample();
        entityExample.createCriteria().andIdEqualTo(serviceId);

        OcpBackupRestoreServiceEntity record = new OcpBackupRestoreServiceEntity();
        record.setStatus(serviceStatus.getValue());

        ocpBackupRestoreServiceDao.updateByExampleSelective(record, entityExample);
    }

    /**
     * Read-modify-write of one service's host list, followed by a conditional update. Example:
     * stored [{1, ONLINE}, {2, another status}] with REMOVE of host 1 gives [{2, another status}].
     * No host is ONLINE, so the service becomes ABNORMAL. The write succeeds only if the stored
     * JSON is still the string read at the start.
     */
    private int updateHostInfoJson(Long serviceId, Long hostId, AgentStatus agentStatus,
            HostOperationType hostOperationType) {
        OcpBackupRestoreServiceEntity entity = ocpBackupRestoreServiceDao.selectByPrimaryKey(serviceId);
        List<BackupHostInfo> hostStates = backupModelConvertService.convertToHostIdAndStatusInfoList(entity);
        // Updating a host that is not in the list changes no entry, but the recomputed status and
        // the JSON are still written.
        if (HostOperationType.UPDATE == hostOperationType) {
            hostStates.stream()
                    .filter(backupHostInfo -> backupHostInfo.getHostId().equals(hostId))
                    .findAny()
                    .ifPresent(backupHostInfo -> backupHostInfo.setAgentStatus(agentStatus));
        } else if (HostOperationType.ADD == hostOperationType) {
            if (!hostStates.stream().filter(backupHostInfo -> backupHostInfo.getHostId().equals(hostId))
                    .findAny().isPresent()) {
                hostStates.add(new BackupHostInfo(hostId, agentStatus));
            }
        } else {
            // REMOVE builds a new list without the host; removing an absent host leaves the list
            // as it was.
            hostStates = hostStates.stream()
                    .filter(backupHostInfo -> !backupHostInfo.getHostId().equals(hostId))
                    .collect(Collectors.toList());
        }

        // Derived status: RUNNING if at least one host is ONLINE, otherwise ABNORMAL. An empty
        // host list therefore yields ABNORMAL. The two branches cover every case, so the value
        // read from the entity is always replaced.
        AgentServiceStatus agentServiceStatus = AgentServiceStatus.fromValue(entity.getStatus());
        if (hostStates.stream().filter(
                hostState -> hostState.getAgentStatus() == AgentStatus.ONLINE)
                .findAny().isPresent()) {
            agentServiceStatus = AgentServiceStatus.RUNNING;
        } else if (!hostStates.stream().filter(hostState -> hostState.getAgentStatus() == AgentStatus.ONLINE)
                .findAny().isPresent()) {
            agentServiceStatus = AgentServiceStatus.ABNORMAL;
        }

        // optimistic update: only succeeds if the host list has not changed since it was read
        OcpBackupRestoreServiceEntityExample entityExample = new OcpBackupRestoreServiceEntityExample();
        // Matching on the exact JSON string read above means a concurrent writer that changed the
        // list makes this update hit zero rows.
        entityExample.createCriteria().andIdEqualTo(serviceId)
                .andHostInfoJsonArrayEqualTo(entity.getHostInfoJsonArray());

        OcpBackupRestoreServiceEntity newEntity = new OcpBackupRestoreServiceEntity();
        newEntity.setHostInfoJsonArray(JsonUtils.toJson(hostStates));
        newEntity.setStatus(agentServiceStatus.getValue());

        // Zero affected rows throws, which makes the retryer re-read the row and reapply the edit.
        // A returned value is therefore always 1.
        Integer affectNum = ocpBackupRestoreServiceDao.updateByExampleSelective(newEntity, entityExample);
        if (affectNum != 1) {
            throw new UnexpectedException(
                ErrorCodes.BACKUP_OPS_AGENT_ONE_HOST_UPDATE_STATUS_FAIL, hostId, agentStatus.getValue());
        }

        return affectNum;
    }

    public void updateBaseConfig(Long serviceId, Long cleanLogPercentageThreshold) {
        OcpBackupRestoreServiceEntityExample entityExample = new OcpBackupRestoreServiceEntityExample();
        entityExample.createCriteria().andIdEqualTo(serviceId);
        OcpBackupRestoreServiceEntity record = new OcpBackupRestoreServiceEntity();
        record.setCleanLogPercentageThreshold(cleanLogPercentageThreshold);
        ocpBackupRestoreServiceDao.updateByExampleSelective(record, entityExample);
    }

    /**
     * The storage config is encrypted first and then serialized to JSON before it is stored.
     */
    public void updateStorageConfig(Long serviceId, ObBackupStorageConfig obBackupStorageConfig) {
        OcpBackupRestoreServiceEntityExample entityExample = new OcpBackupRestoreServiceEntityExample();
        entityExample.createCriteria().andIdEqualTo(serviceId);
        OcpBackupRestoreServiceEntity record = new OcpBackupRestoreServiceEntity();
        record.setStorageConfigJson(JsonUtils.unsafeToJson(BackupCryptoUtils.encrypt(obBackupStorageConfig)));
        ocpBackupRestoreServiceDao.updateByExampleSelective(record, entityExample);
    }

    /**
     * Reads the stored password item and decrypts it. The second argument to decrypt is built from
     * the meta config name joined to the item name with an underscore.
     */
    public String getBackupUserPasswordFromMetaConfigName(String metaConfigName) {
        return BackupCryptoUtils.decrypt(
            ocpBackupConfigMetaDao.getBackupConfigValue(metaConfigName, "backupdb_user_passwd"),
            metaConfigName + "_backupdb_user_passwd");
    }

    /**
     * Returns the raw stored value of the "uri" item without decrypting it.
     */
    public String getBackupLocationFromMetaConfigName(String metaConfigName) {
        return ocpBackupConfigMetaDao.getBackupConfigValue(metaConfigName, "uri");
    }

    /**
     * Decrypts the items of the returned list, so callers get plaintext values.
     */
    public List<OcpBackupConfigMetaEntity> getConfigMetaListFromConfigName(String configName) {
        List<OcpBackupConfigMetaEntity> configList = ocpBackupConfigMetaDao.getConfigListByConfigName(configName);
        BackupCryptoUtils.decrypt(configList);
        return configList;
    }

    /**
     * Builds the connect config from the decrypted items, not from the stored encrypted values.
     */
    public MetaDbConnectConfig getMetaDbConfigFromConfigName(String configName) {
        List<OcpBackupConfigMetaEntity> configListAfterDecrypted = this.getConfigMetaListFromConfigName(configName);
        return new MetaDbConnectConfig(configListAfterDecrypted);
    }

    public List<String> getAllBackupConfigName() {
        return ocpBackupRestoreConfigDao.getConfigNameListByType(BackupTaskType.BACKUP.getValue());
    }

    /**
     * Scans every user config item and matches on substring containment, not equality. A dbName of
     * "abc" therefore also selects a config whose value is "abc_v2". Backup agents match on
     * "metadb_database_name"; every other agent type matches on "ocpMetaDb.dbName".
     */
    public List<String> getConfigNamesByDbName(String dbName, AgentType agentType) {
        List<String> configNameList = new ArrayList<>();
        List<OcpBackupConfigMetaEntity> configItemList = ocpBackupConfigMetaDao.getUserConfigItemList();
        configItemList.forEach(config -> {
            if (agentType == AgentType.BACKUP) {
                if (config.getConfigItem().equals("metadb_database_name")
                    && StringUtils.contains(config.getConfigValue(), dbName)) {
                    configNameList.add(config.getConfigName());
                }
            } else {
                if (config.getConfigItem().equals("ocpMetaDb.dbName")
                    && StringUtils.contains(config.getConfigValue(), dbName)) {
                    configNameList.add(config.getConfigName());
                }
            }
        });
        return configNameList;
    }

    /**
     * Passes the enum constant's name to the DAO.
     */
    public List<String> getConfigNamesByAgentType(AgentType agentType) {
        return ocpBackupRestoreConfigDao.getConfigNameListByType(agentType.name());
    }

    public String getAgentMetaDbNameByObVersion(String obVersion) {
        AgentObRelationConfig metaCfg = backupDataConfiguration.getAgentObRelationConfig();
        return metaCfg.findAgentMetaDbNameByObVersion(obVersion);
    }

    public String getAgentMetaDbNameByAgentShortVersion(String agentShortVersion) {
        AgentObRelationConfig metaCfg = backupDataConfiguration.getAgentObRelationConfig();
        return metaCfg.findAgentMetaDbNameByAgentShortVersion(agentShortVersion);
    }

    /**
     * Chain: full rpm name to short version, short version to agent meta DB name through the
     * relation config, then to the config names whose DB name item contains it.
     */
    public List<String> getConfigNameListByRpmName(String rpmName, String agentType) {
        String shortRpmName = BackupUtils.getShortRpmVersion(rpmName);
        String dbName = getAgentMetaDbNameByAgentShortVersion(shortRpmName);
        return getConfigNamesByDbName(dbName, AgentType.fromValue(agentType));
    }

    /**
     * Same as the rpm-based lookup, but resolves the meta DB name from the OB version.
     */
    public List<String> getConfigNameListByObVersion(String obVersion, String agentType) {
        String dbName = getAgentMetaDbNameByObVersion(obVersion);
        return getConfigNamesByDbName(dbName, AgentType.fromValue(agentType));
    }

    /**
     * Throws when no config exists for this name and agent type pair.
     */
    public String getAgentConfig(AgentType agentType, String configName) {
        OcpBackupRestoreConfigEntity config =
            ocpBackupRestoreConfigDao.getBackupRestoreConfigByConfigNameAndType(configName, agentType.getValue());
        if (config == null) {
            throw new UnexpectedException(ErrorCodes.BACKUP_AGENT_SERVICE_NO_THE_TYPE_CONFIG,
                configName, agentType);
        }
        return config.getConfig();
    }

    /**
     * Considers only BACKUP configs. It expands each name with configNameFormat and keeps those
     * whose "store_type" item equals the file storage value. Each kept entry takes its "uri" item
     * as the storage directory.
     */
    public List<ConfigStorageInfo> getAllFileTypeLocation() {
        List<ConfigStorageInfo> fileLocations = new ArrayList<>();
        List<String> configNames = getConfigNamesByAgentType(AgentType.BACKUP);
        configNames.forEach(configName -> {
            String realConfigName = String.format(BackupConstants.configNameFormat, configName,
                AgentType.BACKUP.getValue());
            String storeType = ocpBackupConfigMetaDao.getBackupConfigValue(realConfigName, "store_type");
            if (StringUtils.equals(storeType, BackupStorageType.BACKUP_STORAGE_FILE.getValue())) {
                ConfigStorageInfo configStorageInfo = new ConfigStorageInfo();
                configStorageInfo.setConfigName(realConfigName);
                configStorageInfo.setStorageDir(
                    ocpBackupConfigMetaDao.getBackupConfigValue(realConfigName, "uri"));
                fileLocations.add(configStorageInfo);
            }
        });
        return fileLocations;
    }

    /**
     * The storage type comes only from the URI prefix. A URI starting with the OSS value means
     * OSS; anything else, including an empty or missing URI, is treated as file storage. OSS
     * additionally requires non-empty "host", "access_key_id" and "secret_access_key" items and
     * throws a distinct error for each missing one.
     */
    public BackupStorageConnectInfo getBackupConnectInfoFromMetaConfigName(String metaConfigName) {
        String uri = ocpBackupConfigMetaDao.getBackupConfigValue(metaConfigName, "uri");
        BackupStorageType storageType;
        if (StringUtils.isNotEmpty(uri) && uri.startsWith(BackupStorageType.BACKUP_STORAGE_OSS.getValue())) {
            storageType = BackupStorageType.BACKUP_STORAGE_OSS;
        } else {
            storageType = BackupStorageType.BACKUP_STORAGE_FILE;
        }
        if (BackupStorageType.BACKUP_STORAGE_OSS == storageType) {
            String endpoint = ocpBackupConfigMetaDao.getBackupConfigValue(metaConfigName, "host");
            String accessKeyId =
                ocpBackupConfigMetaDao.getBackupConfigValue(metaConfigName, "access_key_id");
            String secretAccessKey = ocpBackupConfigMetaDao.getBackupConfigValue(metaConfigName,
                "secret_access_key");
            if (StringUtils.isEmpty(uri)) {
                throw new UnexpectedException(ErrorCodes.BACKUP_URI_IS_NULL, metaConfigName);
            }
            if (StringUtils.isEmpty(endpoint)) {
                throw new UnexpectedException(ErrorCodes.BACKUP_OSS_ENDPOINT_IS_NULL, metaConfigName);
            }
            if (StringUtils.isEmpty(accessKeyId)) {
                throw new UnexpectedException(ErrorCodes.BACKUP_OSS_ACCESS_KEY_ID_IS_NULL, metaConfigName);
            }
            if (StringUtils.isEmpty(secretAccessKey)) {
                throw new UnexpectedException(ErrorCodes.BACKUP_OSS_SECRET_ACC_KEY_IS_NULL,
                    metaConfigName);
            }
            return BackupStorageConnectInfo.oss(uri, endpoint, accessKeyId, secretAccessKey);
        } else {
            if (StringUtils.isEmpty(uri)) {
                uri = ocpBackupConfigMetaDao.getBackupConfigValue(metaConfigName, "uri");
            }
            // File storage is returned as NFS connect info, with no check that the URI is
            // non-empty.
            return BackupStorageConnectInfo.nfs(uri);
        }
    }

    /**
     * Deletes the backup/restore service together with its agent configs and storage.
     * Fails if a backup strategy of an existing cluster still uses the service.
     */
    public int deleteBackupRestoreService(Long serviceId) {
        // Only strategies whose cluster still exists block deletion, so strategies left over from
        // removed clusters are ignored.
        BackupRestoreAgentServiceInfo backupServiceInfoById = getBackupServiceInfoById(serviceId);
        OcpBackupStrategyEntityExample entityExample = new OcpBackupStrategyEntityExample();
        entityExample.createCriteria().andServiceConfigNameEqualTo(backupServiceInfoById.getName());
        List<OcpBackupStrategyEntity> ocpBackupStrategyEntities = ocpBackupStrategyDao.selectByExample(entityExample)
                .stream()
                .filter(strategy -> backupOcpMetaDaoManager.isClusterExist(strategy.getClusterId()))
                .collect(Collectors.toList());
        if (!org.springframework.util.CollectionUtils.isEmpty(ocpBackupStrategyEntities)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_AGENT_SERVICE_CANNOT_BE_DELETED_ERROR,
                    backupServiceInfoById.getName(),
                    String.join(",", ocpBackupStrategyEntities.stream()
                            .map(OcpBackupStrategyEntity::getObClusterName).collect(Collectors.toList())));
        }

        String configName = backupServiceInfoById.getName();
        // A combined BACKUP_RESTORE service owns two meta config names, the default backup one and
        // the default restore one. Any other type owns one name built from configNameFormat with
        // the service name and the type value.
        if (backupServiceInfoById.getAgentType() == AgentType.BACKUP_RESTORE) {
            ocpBackupConfigMetaDao.deleteBackupConfigByConfigName(
                backupServiceInfoById.getDefaultBackupConfigName());
            ocpBackupConfigMetaDao.deleteBackupConfigByConfigName(
                backupServiceInfoById.getDefaultRestoreConfigName());
        } else {
            ocpBackupConfigMetaDao.deleteBackupConfigByConfigName(
                String.format(BackupConstants.configNameFormat, configName,
                    backupServiceInfoById.getAgentType().getValue()));
        }

        // Removes every agent config content row linked to the service; the long id is narrowed to
        // int for the DAO.
        backupServiceInfoById.getConfigIdAndTypeInfoList()
                .forEach(configIdAndTypeInfo -> ocpBackupRestoreConfigDao
                        .deleteBackupRestoreConfigById(configIdAndTypeInfo.getConfigId().intValue()));

        // The storage row goes before the service row, and this method has no @Transactional of
        // its own.
        ocpBackupStorageDao.deleteByPrimaryKey(backupServiceInfoById.getObBackupStorageConfig().getStorageId());
        return ocpBackupRestoreServiceDao.deleteByPrimaryKey(serviceId);
    }

    /**
     * Inserts the config content row, then the meta items, and rolls both back if either check
     * throws, since UnexpectedException is unchecked. The file string is built before
     * BackupCryptoUtils.encrypt runs on the list. The returned entity is re-read by service name
     * and type so that it carries its id.
     */
    @Transactional
    public OcpBackupRestoreConfigEntity createConfigMetaAndConfContent(String serviceName, AgentType agentType,
            List<OcpBackupConfigMetaEntity> createConfigItemList) {
        OcpBackupRestoreConfigEntity config =
            new OcpBackupRestoreConfigEntity(agentType.getValue(), serviceName, "default",
                BackupUtils.transferConfigItemListToFileString(createConfigItemList));
        int affectNum = ocpBackupRestoreConfigDao.insertBackupRestoreConfig(config);
        if (affectNum < 1) {
            throw new UnexpectedException(ErrorCodes.BACKUP_ADD_CONFIG_FAIL);
        }
        BackupCryptoUtils.encrypt(createConfigItemList);
        affectNum = ocpBackupConfigMetaDao.insertNewBackupConfigMetaInBatch(createConfigItemList);
        // Every item must be inserted; a partial batch count counts as failure and rolls back the
        // content row as well.
        if (affectNum != createConfigItemList.size()) {
            throw new UnexpectedException(ErrorCodes.BACKUP_ADD_CONFIG_FAIL);
        }

        return ocpBackupRestoreConfigDao.getBackupRestoreConfigByConfigNameAndType(
            serviceName, agentType.getValue());
    }

    /**
     * Content is rewritten from the item list before encryption. The batch meta update must touch
     * exactly one row per item, otherwise the whole update rolls back.
     */
    @Transactional
    public OcpBackupRestoreConfigEntity updateConfigMetaAndConfContent(String serviceName, AgentType agentType,
            List<OcpBackupConfigMetaEntity> configItemList, Long configId) {
        OcpBackupRestoreConfigEntity configEntity = ocpBackupRestoreConfigDao.getBackupRestoreConfigByConfigId(configId);
        configEntity.setConfig(BackupUtils.transferConfigItemListToFileString(configItemList));
        int affectNum = ocpBackupRestoreConfigDao.updateBackupRestoreConfig(configEntity);
        if (affectNum < 1) {
            throw new UnexpectedException(ErrorCodes.BACKUP_ADD_CONFIG_FAIL);
        }
        BackupCryptoUtils.encrypt(configItemList);
        affectNum = ocpBackupConfigMetaDao.updateBackupConfigMetaInBatch(configItemList);
        if (affectNum != configItemList.size()) {
            throw new UnexpectedException(ErrorCodes.BACKUP_ADD_CONFIG_FAIL);
        }

        return ocpBackupRestoreConfigDao.getBackupRestoreConfigByConfigNameAndType(
            serviceName, agentType.getValue());
    }

    public OcpBackupRestoreServiceEntity getBackupRestoreService(Long serviceId) {
        return this.ocpBackupRestoreServiceDao.selectByPrimaryKey(serviceId);
    }

    public String getRpmVersion(Long serviceId) {
        // Assumes the service row exists and dereferences it directly.
        return ocpBackupRestoreServiceDao.selectByPrimaryKey(serviceId).getRpmVersion();
    }

    /**
     * Requires exactly one inserted row; anything else throws the install error.
     */
    public void insertSelective(OcpBackupRestoreServiceEntity ocpBackupRestoreServiceEntity) {
        int affectNum = ocpBackupRestoreServiceDao.insertSelective(ocpBackupRestoreServiceEntity);
        if (affectNum != 1) {
            throw new UnexpectedException(ErrorCodes.BACKUP_NEW_AGENT_SERVICE_INSTALL_ERROR);
        }
    }

    private List<OcpBackupRestoreServiceEntity> listAllBackupRestoreService() {
        return ocpBackupRestoreServiceDao.selectByExample(new OcpBackupRestoreServiceEntityExample());
    }

    public List<BackupRestoreAgentServiceInfo> listAllBackupRestoreServiceInfo() {
        List<OcpBackupRestoreServiceEntity> serviceList = listAllBackupRestoreService();
        return serviceList.stream()
                .map(entity -> backupModelConvertService.convertToBackupRestoreAgentServiceInfo(entity))
                .collect(Collectors.toList());
    }

    /**
     * Reconciles items against the first template whose agent type matches; get(0) throws if no
     * template matches. Each template item is handled as follows. Missing and readonly: the
     * default is added. Missing and optional without storage fill: the default is added. Missing
     * and required: throws. Missing with storage fill: it is filled only when a storage param is
     * given. Present and readonly: reset to the template default. Present with storage fill:
     * overwritten from the storage param. Items the template does not know pass through. The list
     * is mutated in place and returned.
     */
    private List<OcpBackupConfigMetaEntity> checkAndAutoFillAgentConfig(
            AgentType agentType, List<OcpBackupConfigMetaEntity> configMetaItemList,
            String serviceName, ObBackupStorageParam obBackupStorageParam,
            AgentConfigTemplates agentConfigTemplates) {
        List<AgentConfigItem> configTemplateItems = agentConfigTemplates.getAgentConfigTemplates().stream().filter(
            agentConfigTemplate -> agentConfigTemplate.getAgentType() == agentType).collect(Collectors.toList()).get(0)
                .getAgentConfigItems();
        configTemplateItems.forEach(configTemplateItem -> {
            List<OcpBackupConfigMetaEntity> entitiesAfterFilter = configMetaItemList.stream().filter(
                createConfigItem -> StringUtils.equals(createConfigItem.getConfigItem(), configTemplateItem.getName()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(entitiesAfterFilter)) {
                if (configTemplateItem.isReadonly()) {
                    // 只读项需要自己计算好
                    if (configTemplateItem.getName().equals("task_thread_count")) {
                        // Reads from the list as built so far, including items added for earlier
                        // template entries in this same loop.
                        Optional<OcpBackupConfigMetaEntity> maxObserverConcurrency = configMetaItemList.stream()
                                .filter(createConfigItem -> StringUtils.equals(createConfigItem.getConfigItem(),
                                    "max_observer_concurrency"))
                                .findAny();
                        Optional<OcpBackupConfigMetaEntity> maxSlotNumber = configMetaItemList.stream().filter(
                            createConfigItem -> StringUtils.equals(createConfigItem.getConfigItem(), "max_slot_number"))
                                .findAny();
                        // Both inputs must exist; the error names whichever one is missing, or
                        // max_observer_concurrency when neither is present.
                        if (!(maxObserverConcurrency.isPresent() && maxSlotNumber.isPresent())) {
                            throw new UnexpectedException(ErrorCodes.BACKUP_NEW_AGENT_SERVICE_NO_CONFIG_ITEM_ERROR,
                                    maxObserverConcurrency.isPresent() ? "max_slot_number"
                                            : "max_observer_concurrency");
                        }
                        // task_thread_count = max_observer_concurrency × max_slot_number + 1; for
                        // example, 4 and 8 give 33. Non-numeric values throw
                        // NumberFormatException. The result is stored on the template item object
                        // itself, so it becomes that object's default from then on.
                        configTemplateItem.setDefaultValue(
                                String.valueOf(Long.valueOf(maxObserverConcurrency.get().getConfigValue()) *
                                        Long.valueOf(maxSlotNumber.get().getConfigValue()) + 1));
                    }
                    configMetaItemList.add(configTemplateItem.convert(serviceName));
                } else {
                    if (configTemplateItem.isCanBeEmpty() && !configTemplateItem.isAutoFillFromStorage()) {
                        configMetaItemList.add(configTemplateItem.convert(serviceName));
                    } else {
                        if (!configTemplateItem.isAutoFillFromStorage()) {
                            throw new UnexpectedException(ErrorCodes.BACKUP_NEW_AGENT_SERVICE_NO_CONFIG_ITEM_ERROR,
                                    configTemplateItem.getName());
                        } else {
                            // With no storage param, as in migration, a missing storage-filled
                            // item is skipped silently instead of failing.
                            if (configTemplateItem.isAutoFillFromStorage() && obBackupStorageParam != null) {
                                OcpBackupConfigMetaEntity ocpBackupConfigMetaEntity =
                                        configTemplateItem.autoFillStorageItemsAndConvert(serviceName,
                                                obBackupStorageParam);
                                if (ocpBackupConfigMetaEntity != null) {
                                    configMetaItemList.add(ocpBackupConfigMetaEntity);
                                }
                            }
                        }
                    }
                }
            } else {
                // Readonly values supplied by the caller are not kept; they are replaced by the
                // template default.
                if (configTemplateItem.isReadonly() && !StringUtils.equals(entitiesAfterFilter.get(0).getConfigValue(),
                    configTemplateItem.getDefaultValue())) {
                    entitiesAfterFilter.get(0).setConfigValue(configTemplateItem.getDefaultValue());
                }
                // Runs after the readonly reset, so for an item that is both readonly and
                // storage-filled, the storage value wins.
                if (configTemplateItem.isAutoFillFromStorage() && obBackupStorageParam != null) {
                    OcpBackupConfigMetaEntity ocpBackupConfigMetaEntity =
                            configTemplateItem.autoFillStorageItemsAndConvert(serviceName, obBackupStorageParam);
                    if (ocpBackupConfigMetaEntity != null) {
                        entitiesAfterFilter.get(0).setConfigValue(ocpBackupConfigMetaEntity.getConfigValue());
                    }
                }
            }
        });
        return configMetaItemList;
    }

    /**
     * Each incoming item is first completed from the templates and converted to a meta entity
     * under the service name. The private pass then validates it and adds what is missing.
     */
    public List<OcpBackupConfigMetaEntity> checkAndAutoFillAgentConfig(
            AgentType agentType,
            List<AgentConfigItem> configItemsList,
            String serviceName, ObBackupStorageParam obBackupStorageParam) {
        AgentConfigTemplates agentConfigTemplates = backupDataConfiguration.getAgentConfigTemplates();
        // autoFill missing items and convert into OcpBackupConfigMetaEntity
        List<OcpBackupConfigMetaEntity> configMetaItemList = new ArrayList<>();
        configItemsList.forEach(agentConfigItem -> {
            agentConfigTemplates.autoFill(agentConfigItem);
            OcpBackupConfigMetaEntity metaEntity = agentConfigItem.convert(serviceName);
            configMetaItemList.add(metaEntity);
        });
        return checkAndAutoFillAgentConfig(
                agentType, configMetaItemList, serviceName, obBackupStorageParam, agentConfigTemplates);
    }

    /**
     * Unreserve failures are logged and swallowed so that migration goes on even if a host was
     * never reserved.
     */
    private void unReserveHostWithTryCatch(Long hostId, HostServiceType hostServiceType) {
        try {
            hostServiceManager.unReserveHost(hostId, hostServiceType);
        } catch (Exception e) {
            log.warn("unReserveHost failed, hostId={}, hostServiceType={}", hostId, hostServiceType);
            log.warn("exception message:", e);
        }
    }

    private OcpBackupStorageEntity toOcpBackupStorageEntity(BackupStorageConnectInfo connectInfo, String storageName) {
        OcpBackupStorageEntity storageEntity = new OcpBackupStorageEntity();
        storageEntity.setStorageType(connectInfo.getStorageType().getValue());
        storageEntity.setConfigName(storageName);
        storageEntity.setAlarmPercentageThreshold(80L);
        // strip the scheme prefix from the URI
        String noSchemaUri = connectInfo.getUri();
        if (noSchemaUri.contains("//")) {
            noSchemaUri = org.apache.commons.lang.StringUtils.substringAfter(noSchemaUri, "//");
        }
        storageEntity.setStorageUrl(noSchemaUri);
        storageEntity.setCreator("system-auto");
        if (connectInfo.getStorageType() == BackupStorageType.BACKUP_STORAGE_OSS) {
            OssAccessKey ossAccessKey = new OssAccessKey(connectInfo.getEndpoint(), connectInfo.getAccessKeyId(),
                    connectInfo.getAccessKeySecret());
            storageEntity.setOssAccessInfoJson(JsonUtils.unsafeToJson(BackupCryptoUtils.encrypt(ossAccessKey)));
        }
        storageEntity.setVersion(1L);
        return storageEntity;
    }

    /**
     * Migrates one group of hosts that share an old configuration into a single new service, in
     * one transaction that rolls back on any exception, checked ones included. Per agent type it
     * unreserves the hosts, converts and inserts the old config, and for BACKUP creates a storage
     * row. It then reserves the hosts again under the group's agent type and inserts the service
     * row.
     */
    @Transactional(rollbackFor = Exception.class)
    public void upgradeOneGroupAgentsFromOldConfigToNewService(OldAgentConfigConvertItem configConvertItem) {
        AgentConfigTemplates agentConfigTemplates = backupDataConfiguration.getAgentConfigTemplates();

        // 1. createConfigMetaAndConfContent
        final List<ConfigIdAndTypeInfo> configIdAndTypeInfoList = new ArrayList<>();
        // Stays null when the group has no BACKUP pair; with several BACKUP pairs, the last
        // storage created is the one kept.
        OcpBackupStorage backupStorage = null;
        for (AgentTypeAndConfigNamePair agentTypeAndConfigNamePair : configConvertItem.getTypeAndOldConfigNamePairList()) {
            // Every host of the group is unreserved once for each pair's host service type.
            configConvertItem.getHostIdList().stream()
                    .forEach(hostId -> unReserveHostWithTryCatch(hostId,
                            agentTypeAndConfigNamePair.getAgentType().transferToHostServiceType()));
            AgentType agentType = agentTypeAndConfigNamePair.getAgentType();
            String configName = agentTypeAndConfigNamePair.getConfigName();
            // a. check and autofill config value to template
            List<OcpBackupConfigMetaEntity> configList = ocpBackupConfigMetaDao.getConfigListByConfigName(configName);
            List<OcpBackupConfigMetaEntity> createConfigItemList = checkAndAutoFillAgentConfig(
                    agentType, configList, configConvertItem.getServiceName(), null, agentConfigTemplates);

            // b. insert agentConfigRelatedTable
            createConfigItemList.stream().forEach(item -> item.setConfigName(
                    String.format(BackupConstants.configNameFormat, configConvertItem.getServiceName(),
                            agentType.getValue())));
            // Called on this, so it joins the transaction already opened for this method rather
            // than starting its own.
            OcpBackupRestoreConfigEntity configEntity = createConfigMetaAndConfContent(
                    configConvertItem.getServiceName(), agentType, createConfigItemList);
            // Double-brace initialization, which creates an anonymous subclass of
            // ConfigIdAndTypeInfo with the id and type set.
            configIdAndTypeInfoList.add(new ConfigIdAndTypeInfo() {
                {
                    setConfigId((long) configEntity.getId());
                    setAgentType(agentType);
                }
            });

            // c. only backup type need create storage related
            if (agentType == AgentType.BACKUP) {
                // Storage info comes from the group's meta config name, not from the pair's old
                // config name.
                String metaConfigName = configConvertItem.getConfigName();
                BackupStorageConnectInfo connectInfo = getBackupConnectInfoFromMetaConfigName(metaConfigName);
                OcpBackupStorageEntity storageEntity = toOcpBackupStorageEntity(connectInfo,
                        configConvertItem.getServiceName());
                ocpBackupStorageDao.insertSelective(storageEntity);
                // Re-reading by id relies on the insert having set the generated id on
                // storageEntity.
                backupStorage = new OcpBackupStorage(ocpBackupStorageDao.selectByPrimaryKey(storageEntity.getId()));
            }
        }

        List<BackupHostInfo> backupHostInfoList = new ArrayList<>();
        configConvertItem.getHostIdList().forEach(hostId -> {
            // Every migrated host starts as ONLINE in the new service's host list.
            BackupHostInfo backupHostInfo = new BackupHostInfo(hostId, AgentStatus.ONLINE);
            backupHostInfoList.add(backupHostInfo);
        });

        // reserve agentHostRelatedTable
        configConvertItem.getHostIdList().stream().forEach(hostId -> {
            Host host = hostService.findHost(hostId);
            // The host service name takes the form "ip_sshPort_TYPE", for example "ip_22_BACKUP",
            // using the enum constant name of the group's agent type.
            String hostServiceName = String.join("_", host.getInnerIpAddress(),
                    String.valueOf(host.getSshPort()), configConvertItem.getAgentType().name());
            // Falls back to 0 when the package lookup throws, and the reservation still goes
            // ahead.
            Long softwareId = 0L;
            try {
                softwareId = softwarePackageService.nullSafeGetPackageByName(
                        configConvertItem.getRpmVersion()).getId();
            } catch (Exception e) {
                log.warn("getPackageByName {}, softwareId={}", configConvertItem.getRpmVersion(), softwareId);
                log.warn("exception message:", e);
            }
            // Reservation failures are only logged; they do not roll back the configs inserted
            // above.
            try {
                hostServiceManager.reserveHost(hostId, configConvertItem.getAgentType().transferToHostServiceType(),
                        hostServiceName, configConvertItem.getVersion(), softwareId);
            } catch (Exception e) {
                log.warn("reserveHost failed! hostId={}, hostServiceType={}, serviceName={}, serviceVersion={}, " +
                        "softwareId={}", hostId,
                        configConvertItem.getAgentType().transferToHostServiceType(),
                        hostServiceName, configConvertItem.getVersion(), softwareId);
                log.warn("exception message:", e);
            }
        });

        // 2. insertBackupRestoreService
        OcpBackupRestoreServiceEntity backupRestoreServiceEntity = null;
        // Logs the assembled state and rethrows, so a failed service insert rolls back every
        // config, meta and storage row of this group.
        try {
            backupRestoreServiceEntity = configConvertItem.toOcpBackupRestoreServiceEntity(
                    backupStorage, configIdAndTypeInfoList, backupHostInfoList);
            insertSelective(backupRestoreServiceEntity);
        } catch (Exception e) {
            log.error("insertBackupRestoreService failed! backupRestoreServiceEntity={}, backupStorage={}," +
                            " configIdAndTypeInfoList={}, backupHostInfoList={}",
                    backupRestoreServiceEntity, backupStorage, configIdAndTypeInfoList, backupHostInfoList);
            log.error("exception message:", e);
            throw e;
        }
    }

    /**
     * Turns old per-machine records into groups and migrates each one. It returns at once when
     * there are no machine records.
     */
    public void upgradeAgentsFromOldConfigToNewService() {
        log.info("upgradeFromOldAgentToNewService start.");
        List<BackupRestoreAgentServiceInfo> serviceInfos = listAllBackupRestoreServiceInfo();
        List<OcpBackupRestoreMachineEntity> allMachineList = ocpBackupRestoreMachineDao.getAllBackupRestoreMachineList();
        log.info("serviceInfos={}, allMachineList={}", serviceInfos, allMachineList);
        if (org.apache.commons.collections.CollectionUtils.isEmpty(allMachineList)) {
            return;
        }

        Map<Long, List<OcpBackupRestoreMachineEntity>> hostIdAndMachinesMap = new HashMap<>();
        List<OldAgentConfigConvertItem> configConvertItems = new ArrayList<>();
        // 1. convertToOldAgentConfigConvertItem
        allMachineList.stream().forEach(
                machine -> {
                    // The machine port is parsed as an integer, and the host is matched by inner
                    // IP and SSH port.
                    Host host = hostService.findByInnerIpAddressAndSshPort(machine.getIp(),
                            Integer.valueOf(machine.getPort()));
                    log.info("ip={}, port={}, host={}", machine.getIp(), machine.getPort(), host);
                    // Skips hosts already listed in any existing service, so a second run does not
                    // migrate hosts whose group has already been inserted.
                    Optional<BackupRestoreAgentServiceInfo> any = serviceInfos.stream()
                            .filter(serviceInfo -> serviceInfo.contains(host.getId())).findAny();
                    if (any.isPresent()) {
                        log.info("host={} has been added in service={}", host, any.get().getName());
                        return;
                    }
                    // Collects all machine records of a host under its host id.
                    if (!hostIdAndMachinesMap.containsKey(host.getId())) {
                        hostIdAndMachinesMap.put(host.getId(), Stream.of(machine).collect(Collectors.toList()));
                    } else {
                        hostIdAndMachinesMap.get(host.getId()).add(machine);
                    }
                });
        // Builds one convert item per host, then merges it into the first existing item for which
        // match returns true. HashMap iteration leaves the group order unspecified.
        hostIdAndMachinesMap.entrySet().stream().forEach(entry -> {
            OldAgentConfigConvertItem configConvertItem = new OldAgentConfigConvertItem(entry.getKey(),
                    entry.getValue());
            Optional<OldAgentConfigConvertItem> any = configConvertItems.stream()
                    .filter(item -> item.match(configConvertItem)).findAny();
            if (any.isPresent()) {
                any.get().merge(configConvertItem);
            } else {
                configConvertItems.add(configConvertItem);
            }
        });
        log.info("configConvertItems={}", configConvertItems);

        // 2. upgradeOneGroupAgentsFromOldConfigToNewService
        configConvertItems.stream()
                .forEach(item -> self.upgradeOneGroupAgentsFromOldConfigToNewService(item));
    }
}
