/*
 * Converts backup objects between request parameters, stored entities whose nested settings are
 * kept as JSON strings, and the DTOs returned to callers. Most paths first resolve cluster and
 * tenant identity through convertToOcpBackupObject, then attachBackupObject copies that identity
 * onto a strategy entity or DTO. Entity-to-DTO paths parse the JSON columns back and can query
 * DAOs, the storage service and the host service to refill data that is not stored. Primary and
 * secondary strategies share one entity type but store their schedule JSON in different shapes: a
 * day-to-mode map for primary and a list of unified configs for secondary. Physical storage
 * configs go through serializePhysicalStorageConfig and deserializePhysicalStorageConfig as a
 * pair, while logical ones are stored as plain JSON, so each write path must match its read path
 * for the same backup mode.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.entity.OcpBackupConfigMetaEntity;
import com.veldevel.ocp.backup.entity.OcpBackupRestoreConfigEntity;
import com.veldevel.ocp.backup.entity.OcpBackupRestoreServiceEntity;
import com.veldevel.ocp.backup.entity.OcpBackupSamplingInspectEntity;
import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupStrategyEntityExample;
import com.veldevel.ocp.backup.enums.AgentServiceStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.BackupScheduleMode;
import com.veldevel.ocp.backup.enums.BackupServiceType;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupPeriod;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.enums.ObDataType;
import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleConfig;
import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleMode;
import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleType;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.configuration.BackupDataConfiguration;
import com.veldevel.ocp.backup.internal.configuration.model.AgentConfigTemplates;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupConfigMetaDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupRestoreConfigDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupStrategyDao;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.ObOfflineBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.configuration.AgentConfigItem;
import com.veldevel.ocp.backup.model.configuration.AgentConfigTemplate;
import com.veldevel.ocp.backup.model.dto.BackupExtension;
import com.veldevel.ocp.backup.model.dto.BackupHost;
import com.veldevel.ocp.backup.model.dto.BackupHostInfo;
import com.veldevel.ocp.backup.model.dto.BackupRestoreAgentServiceInfo;
import com.veldevel.ocp.backup.model.dto.ConfigIdAndTypeInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupScheduleConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupThresholdConfig;
import com.veldevel.ocp.backup.model.dto.ObClusterExpirationDataCleanTask;
import com.veldevel.ocp.backup.model.dto.ObSecondaryBackupConfig;
import com.veldevel.ocp.backup.model.dto.ObSecondaryBackupScheduleConfig;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.backup.model.dto.OcpBackupSamplingInspectConfig;
import com.veldevel.ocp.backup.model.dto.OcpBackupStorage;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.BackupRestoreAgentServiceConfigParam;
import com.veldevel.ocp.backup.model.dto.request.BackupScheduleParam;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.ObSamplingInspectStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantCompletedParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantInfoParam;
import com.veldevel.ocp.backup.utils.BackupCryptoUtils;
import com.veldevel.ocp.backup.utils.BackupUtils;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.time.OffsetTimeConverter;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.State;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;

import java.lang.reflect.Type;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-call state in fields; each method builds fresh results from its arguments and
 * lookups, though several methods also modify objects passed in (the strategy entity being filled,
 * or the request's storage config).
 */
@Service
@Slf4j
public class BackupModelConvertService {

    /**
     * Resolves clusters by id for backup objects, sampling inspect entities and restore-tenant
     * strategy searches.
     */
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    /**
     * Checks and loads the hosts listed in an agent service's stored host JSON.
     */
    @Autowired
    private HostService hostService;

    /**
     * Looked up per config id to get the config name used to find config meta rows.
     */
    @Autowired
    private OcpBackupRestoreConfigDao ocpBackupRestoreConfigDao;

    @Autowired
    private OcpBackupConfigMetaDao ocpBackupConfigMetaDao;

    /**
     * Loads linked secondary strategies by id and searches strategies when resolving a restored
     * tenant's backup object.
     */
    @Autowired
    private OcpBackupStrategyDao ocpBackupStrategyDao;

    /**
     * Checks cluster existence so sampling inspect objects of removed clusters are dropped.
     */
    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    /**
     * Supplies the agent config templates whose items are filled with current values.
     */
    @Autowired
    private BackupDataConfiguration backupDataConfiguration;

    /**
     * Looks up storage records to refresh storage info on logical strategies when they are read.
     */
    @Autowired
    private BackupStorageConfigService backupStorageConfigService;

    /**
     * Used only on write paths to turn OffsetTime values into stored times; read paths instead
     * pair stored times with the JVM's current offset.
     */
    private static final OffsetTimeConverter LOCAL_TIME_CONVERTER = OffsetTimeConverter.local();

    /**
     * Fills an OcpBackupObject from one of two sources. When a cluster id is present, identity
     * comes from the cluster and tenant records looked up by id. Otherwise only an
     * ObOfflineBackupObject is accepted, and its names and OB ids are copied as given, leaving
     * clusterId and tenantId unset. Any other input without a cluster id is logged and rejected
     * with BACKUP_COMMON_PARAMETER_INVALID.
     */
    public OcpBackupObject convertToOcpBackupObject(ObBackupObject obBackupObject) {
        OcpBackupObject ocpBackupObject = OcpBackupObject.builder().build();
        if (obBackupObject.getClusterId() != null) {
            ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(obBackupObject.getClusterId());
            ocpBackupObject.setObClusterId(obClusterEntity.getObClusterId());
            ocpBackupObject.setClusterId(obClusterEntity.getId());
            ocpBackupObject.setClusterName(obClusterEntity.getName());
            ocpBackupObject.setObVersion(obClusterEntity.getObVersion());
            ocpBackupObject.setClusterType(obClusterEntity.getType());
            ocpBackupObject.setBackupDimension(obBackupObject.getBackupDimension());
            // Tenant lookup runs for TENANT dimension or whenever a tenant id is given. So a
            // CLUSTER-dimension object carrying a tenant id still gets tenant fields filled,
            // though attachBackupObject ignores them unless the dimension is TENANT. With TENANT
            // dimension and no tenant id, the lookup receives null.
            if (obBackupObject.getBackupDimension() == BackupDimension.TENANT
                || obBackupObject.getTenantId() != null) {
                ObTenantEntity obTenantEntity = tenantDaoManager.nullSafeGetTenant(obBackupObject.getTenantId());
                ocpBackupObject.setTenantId(obTenantEntity.getId());
                ocpBackupObject.setObTenantId(obTenantEntity.getObTenantId());
                ocpBackupObject.setTenantName(obTenantEntity.getName());
                ocpBackupObject.setMode(obTenantEntity.getMode());
            }
        } else if (obBackupObject instanceof ObOfflineBackupObject) {
            // Offline objects keep the given dimension but get no clusterId, obVersion, cluster
            // type or tenant mode, since no records are read.
            ocpBackupObject.setBackupDimension(obBackupObject.getBackupDimension());
            ObOfflineBackupObject obOfflineBackupObject = (ObOfflineBackupObject) obBackupObject;
            ocpBackupObject.setClusterName(obOfflineBackupObject.getClusterName());
            ocpBackupObject.setObClusterId(obOfflineBackupObject.getObClusterId());
            ocpBackupObject.setTenantName(obOfflineBackupObject.getTenantName());
            ocpBackupObject.setObTenantId(obOfflineBackupObject.getObTenantId());
        } else {
            log.warn("obBackupObject is not valid! {}", obBackupObject);
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_PARAMETER_INVALID);
        }
        return ocpBackupObject;
    }

    /**
     * Writes the primary schedule settings into the given entity and returns that same entity. It
     * only sets fields and never clears them, so columns it does not cover keep whatever the
     * entity already held.
     */
    private OcpBackupStrategyEntity convertToOcpBackupStrategyEntity(ObBackupScheduleConfig scheduleConfig,
        OcpBackupStrategyEntity ocpBackupStrategyEntity) {
        Map<String, DataBackupMode> dayStringAndModelMap = new HashMap<>();
        // Day keys are turned into strings for the JSON map (day 1 is stored under key "1").
        // convertToOcpBackupStrategyFromEntity reads these keys back as strings.
        scheduleConfig.getDayAndDataBackupModelMap()
            .forEach((day, mode) -> dayStringAndModelMap.put(String.valueOf(day), mode));

        ocpBackupStrategyEntity.setSchedulePeriodMode(scheduleConfig.getBackupScheduleMode().name());
        ocpBackupStrategyEntity.setIsBackupScheduleEnabled(scheduleConfig.isBackupScheduleEnabled());
        ocpBackupStrategyEntity
            .setBackupScheduleTriggerTime(LOCAL_TIME_CONVERTER.toTime(scheduleConfig.getBackupScheduleTime()));
        ocpBackupStrategyEntity.setScheduleDateModeJson(JsonUtils.toJsonString(dayStringAndModelMap));
        ocpBackupStrategyEntity.setIsLogBackupEnabled(scheduleConfig.isStartLogBackup());
        ocpBackupStrategyEntity.setIsCleanDataEnabled(scheduleConfig.isCleanEnabled());
        // Retention days and the clean trigger time are written only when cleaning is on; when it
        // is off, those columns keep their prior values, which for a fresh entity means unset. An
        // empty clean time is also skipped, so cleaning can be enabled without a trigger time.
        if (scheduleConfig.isCleanEnabled()) {
            ocpBackupStrategyEntity.setDataRetentionDays(scheduleConfig.getBackupDataRetentionDays());
            if (ObjectUtils.isNotEmpty(scheduleConfig.getCleanScheduleTime())) {
                ocpBackupStrategyEntity
                    .setCleanScheduleTriggerTime(LOCAL_TIME_CONVERTER.toTime(scheduleConfig.getCleanScheduleTime()));
            }
        }
        return ocpBackupStrategyEntity;
    }

    /**
     * Copies cluster identity and sets the dimension to CLUSTER first, then overwrites with tenant
     * identity and TENANT only for tenant-dimension objects. A cluster-dimension object therefore
     * never writes tenant columns, even if its tenant fields are filled. The DTO overload below
     * follows the same rule and must stay in step with this one.
     */
    private void attachBackupObject(OcpBackupObject ocpBackupObject, OcpBackupStrategyEntity strategyEntity) {
        strategyEntity.setObClusterId(ocpBackupObject.getObClusterId());
        strategyEntity.setClusterId(ocpBackupObject.getClusterId());
        strategyEntity.setObClusterName(ocpBackupObject.getClusterName());
        strategyEntity.setBackupDimension(BackupDimension.CLUSTER.name());
        if (ocpBackupObject.getBackupDimension() == BackupDimension.TENANT) {
            strategyEntity.setObTenantId(ocpBackupObject.getObTenantId());
            strategyEntity.setTenantId(ocpBackupObject.getTenantId());
            strategyEntity.setObTenantName(ocpBackupObject.getTenantName());
            strategyEntity.setBackupDimension(BackupDimension.TENANT.name());
        }
    }

    /**
     * Same rule as the entity overload, but stores the dimension as the enum instead of its name.
     */
    private void attachBackupObject(OcpBackupObject ocpBackupObject, OcpBackupStrategy strategy) {
        strategy.setObClusterId(ocpBackupObject.getObClusterId());
        strategy.setClusterId(ocpBackupObject.getClusterId());
        strategy.setClusterName(ocpBackupObject.getClusterName());
        strategy.setBackupDimension(BackupDimension.CLUSTER);
        if (ocpBackupObject.getBackupDimension() == BackupDimension.TENANT) {
            strategy.setObTenantId(ocpBackupObject.getObTenantId());
            strategy.setTenantId(ocpBackupObject.getTenantId());
            strategy.setTenantName(ocpBackupObject.getTenantName());
            strategy.setBackupDimension(BackupDimension.TENANT);
        }
    }

    /**
     * Builds a new primary strategy entity (type BACKUP) from a request; the param's secondary
     * settings are not read here and go through convertToSecondaryBackupStrategyFromParam. Fields
     * are filled in a fixed order: identity, mode and type, storage JSON, extension JSON, schedule
     * fields, then optional thresholds.
     */
    public OcpBackupStrategyEntity convertToOcpBackupStrategyEntityFromParam(OcpBackupObject ocpBackupObject,
        ObBackupStrategyParam obBackupStrategyParam) {
        OcpBackupStrategyEntity backupStrategyEntity = new OcpBackupStrategyEntity();
        attachBackupObject(ocpBackupObject, backupStrategyEntity);
        backupStrategyEntity.setBackupMode(obBackupStrategyParam.getBackupMode().getValue());
        backupStrategyEntity.setType(BackupPurposeType.BACKUP.getValue());
        // trim() is called on the param's own storage config rather than a copy, so the caller's
        // object is changed. Both the stored JSON and serviceConfigName are then taken from that
        // object.
        obBackupStrategyParam.getObBackupServiceStorageConfig().trim();
        // This branch must mirror the read side in convertToOcpBackupStrategyFromEntity. Logical
        // configs are stored as plain JSON, and physical ones go through
        // serializePhysicalStorageConfig, which treats the independent log storage access key
        // specially.
        if (obBackupStrategyParam.getBackupMode().isLogical()) {
            backupStrategyEntity.setStorageConfigJson(
                JsonUtils.unsafeToJson(obBackupStrategyParam.getObBackupServiceStorageConfig()));
        } else {
            backupStrategyEntity.setStorageConfigJson(
                serializePhysicalStorageConfig(obBackupStrategyParam.getObBackupServiceStorageConfig()));
        }
        backupStrategyEntity.setServiceConfigName(obBackupStrategyParam.getObBackupServiceStorageConfig()
            .getServiceName());
        // Only retainMode and autoCompactEnabled go into the extension JSON;
        // convertToOcpBackupStrategyFromEntity restores exactly these two from it.
        backupStrategyEntity.setExtensionJson(JsonUtils.unsafeToJson(BackupExtension.builder()
            .retainMode(obBackupStrategyParam.getRetainMode())
            .autoCompactEnabled(obBackupStrategyParam.isAutoCompactEnabled())
            .build()));
        // Schedule Config
        convertToOcpBackupStrategyEntity(obBackupStrategyParam.getObBackupScheduleConfig(), backupStrategyEntity);
        // Threashold config
        if (obBackupStrategyParam.getObBackupThresholdConfig() != null) {
            // Thresholds are optional; when absent, the threshold columns stay unset. When
            // present, the threshold object writes its own values into the entity.
            obBackupStrategyParam.getObBackupThresholdConfig()
                .convertToOcpBackupStrategyDo(backupStrategyEntity);
        }
        return backupStrategyEntity;
    }

    /**
     * Produces exactly two entries, DATA first and then LOG; extractPeriodFromSecondaryStrategy
     * later searches this list for the LOG entry's mode.
     */
    public List<UnifiedBackupScheduleConfig> convertToUnifiedBackupScheduleConfig(
        ObSecondaryBackupScheduleConfig scheduleConfig) {
        List<UnifiedBackupScheduleConfig> scheduleConfigs = new ArrayList<>();
        scheduleConfigs.add(UnifiedBackupScheduleConfig.builder()
            .dataType(ObDataType.DATA)
            .enabled(scheduleConfig.getDataBackupScheduleEnabled())
            // 空、全量、增量=同主备份
            .scheduleType(UnifiedBackupScheduleType.FOLLOW_OTHERS)
            .build());
        // The log entry's type and mode are filled only when log scheduling is on, so the period's
        // convert() is called only then and the period may be absent when it is off. With logging
        // off, both fields are null, and the period read back later comes from a null mode.
        scheduleConfigs.add(UnifiedBackupScheduleConfig.builder()
            .dataType(ObDataType.LOG)
            .enabled(scheduleConfig.getLogBackupScheduleEnabled())
            // 日志的任务类型和任务模式可能为空
            .scheduleType(scheduleConfig.getLogBackupScheduleEnabled() ?
                UnifiedBackupScheduleType.SPECIFIC_PERIOD : null)
            .scheduleMode(
                scheduleConfig.getLogBackupScheduleEnabled() ? scheduleConfig.getLogSecondaryBackupPeriod().convert()
                    : null)
            .build());
        return scheduleConfigs;
    }

    /**
     * Reverses the LOG part of convertToUnifiedBackupScheduleConfig. Only SECONDARY_BACKUP
     * entities are accepted, because primary strategies store the schedule JSON as a day-to-mode
     * map rather than a list. Any other type gets an IllegalArgumentException with no message.
     */
    public LogSecondaryBackupPeriod extractPeriodFromSecondaryStrategy(OcpBackupStrategyEntity secondaryStrategy) {
        if (BackupPurposeType.SECONDARY_BACKUP != BackupPurposeType.fromValue(secondaryStrategy.getType())) {
            throw new IllegalArgumentException();
        }
        List<UnifiedBackupScheduleConfig> scheduleConfigs = JsonUtils.fromJsonList(
            secondaryStrategy.getScheduleDateModeJson(),
            UnifiedBackupScheduleConfig.class);
        // Takes the mode of a LOG entry that has one. The list written by
        // convertToUnifiedBackupScheduleConfig holds at most one LOG entry, so findAny picks that
        // entry. When log scheduling was off, no mode is found and LogSecondaryBackupPeriod.from
        // receives null.
        UnifiedBackupScheduleMode mode = scheduleConfigs.stream()
            .filter(config -> config.getDataType() == ObDataType.LOG)
            .map(UnifiedBackupScheduleConfig::getScheduleMode)
            .filter(Objects::nonNull)
            .findAny()
            .orElse(null);
        return LogSecondaryBackupPeriod.from(mode);
    }

    /**
     * Builds the secondary strategy entity that sits beside a primary one; the param's secondary
     * config is dereferenced directly, so it must be present. The mode is always physical. Unlike
     * the primary path, the storage config is stored as plain JSON without
     * serializePhysicalStorageConfig, matching the plain fromJson in
     * attachSecondaryBackupToStrategy. No trigger times or threshold values are set.
     */
    public OcpBackupStrategyEntity convertToSecondaryBackupStrategyFromParam(OcpBackupObject ocpBackupObject,
        ObBackupStrategyParam obBackupStrategyParam) {
        ObSecondaryBackupScheduleConfig scheduleConfig =
            obBackupStrategyParam.getObSecondaryBackupConfig().getScheduleConfig();
        ObBackupServiceStorageConfig storageConfig =
            obBackupStrategyParam.getObSecondaryBackupConfig().getStorageConfig();
        OcpBackupStrategyEntity secondaryBackupStrategy = new OcpBackupStrategyEntity();
        attachBackupObject(ocpBackupObject, secondaryBackupStrategy);
        secondaryBackupStrategy.setBackupMode(BackupMode.PHYSICAL_BACKUP.getValue());
        secondaryBackupStrategy.setType(BackupPurposeType.SECONDARY_BACKUP.getValue());
        // 仅当主开关与对应子开关同时开启时才生效
        secondaryBackupStrategy
            .setIsBackupScheduleEnabled(obBackupStrategyParam.isSecondaryBackupEnabled()
                && scheduleConfig.getDataBackupScheduleEnabled());
        secondaryBackupStrategy
            .setIsLogBackupEnabled(obBackupStrategyParam.isSecondaryBackupEnabled()
                && scheduleConfig.getLogBackupScheduleEnabled());
        secondaryBackupStrategy.setStorageConfigJson(JsonUtils.unsafeToJson(storageConfig));
        secondaryBackupStrategy.setIsCleanDataEnabled(false);
        List<UnifiedBackupScheduleConfig> scheduleConfigs = convertToUnifiedBackupScheduleConfig(scheduleConfig);
        // The secondary schedule is stored as a JSON list of unified configs, the shape
        // extractPeriodFromSecondaryStrategy parses.
        secondaryBackupStrategy.setScheduleDateModeJson(JsonUtils.toJsonString(scheduleConfigs));
        // The stored clean flag and retention days come from the secondary schedule config; no
        // clean trigger time is recorded for secondary strategies.
        secondaryBackupStrategy
            .setIsCleanDataEnabled(obBackupStrategyParam.getObSecondaryBackupConfig().getScheduleConfig()
                .isCleanEnabled());
        secondaryBackupStrategy
            .setDataRetentionDays(obBackupStrategyParam.getObSecondaryBackupConfig().getScheduleConfig()
                .getBackupDataRetentionDays());
        return secondaryBackupStrategy;
    }

    /**
     * Rebuilds the secondary config on the DTO from the stored secondary entity.
     * secondaryBackupEnabled is taken from the data schedule flag, which was stored as master
     * switch AND data sub-switch. For example, master on with data off reads back with both
     * secondaryBackupEnabled and dataBackupScheduleEnabled false.
     */
    private void attachSecondaryBackupToStrategy(OcpBackupStrategyEntity secondaryStrategyEntity,
        OcpBackupStrategy strategy) {
        strategy.setSecondaryId(secondaryStrategyEntity.getId());
        strategy.setSecondaryBackupEnabled(secondaryStrategyEntity.getIsBackupScheduleEnabled());
        strategy.setObSecondaryBackupConfig(
            ObSecondaryBackupConfig.builder()
                .storageConfig(
                    JsonUtils.fromJson(secondaryStrategyEntity.getStorageConfigJson(),
                        ObBackupServiceStorageConfig.class))
                .scheduleConfig(ObSecondaryBackupScheduleConfig.builder()
                    .dataBackupScheduleEnabled(secondaryStrategyEntity.getIsBackupScheduleEnabled())
                    .logBackupScheduleEnabled(secondaryStrategyEntity.getIsLogBackupEnabled())
                    .logSecondaryBackupPeriod(this.extractPeriodFromSecondaryStrategy(secondaryStrategyEntity))
                    .cleanEnabled(secondaryStrategyEntity.getIsCleanDataEnabled())
                    .backupDataRetentionDays(secondaryStrategyEntity.getDataRetentionDays())
                    .build())
                .build());
    }

    /**
     * Turns a stored strategy entity into the DTO, and null yields null. Besides parsing the JSON
     * columns, it looks up the storage record for logical strategies and loads the linked
     * secondary strategy when secondaryId is set, so it reads from the database.
     */
    public OcpBackupStrategy convertToOcpBackupStrategyFromEntity(
        OcpBackupStrategyEntity ocpBackupStrategyEntity) {
        if (ocpBackupStrategyEntity == null) {
            return null;
        }
        OcpBackupStrategy ocpBackupStrategy = new OcpBackupStrategy();
        ocpBackupStrategy.setId(ocpBackupStrategyEntity.getId());
        ocpBackupStrategy.setCreateTime(ocpBackupStrategyEntity.getCreateTime());
        ocpBackupStrategy.setUpdateTime(ocpBackupStrategyEntity.getUpdateTime());
        ocpBackupStrategy.setClusterName(ocpBackupStrategyEntity.getObClusterName());
        ocpBackupStrategy.setClusterId(ocpBackupStrategyEntity.getClusterId());
        ocpBackupStrategy.setObClusterId(ocpBackupStrategyEntity.getObClusterId());
        // Enum.valueOf needs the exact stored name as written by attachBackupObject; an unknown or
        // null value throws.
        ocpBackupStrategy.setBackupDimension(BackupDimension.valueOf(ocpBackupStrategyEntity.getBackupDimension()));
        ocpBackupStrategy.setTenantName(ocpBackupStrategyEntity.getObTenantName());
        ocpBackupStrategy.setObTenantId(ocpBackupStrategyEntity.getObTenantId());
        ocpBackupStrategy.setTenantId(ocpBackupStrategyEntity.getTenantId());
        ocpBackupStrategy.setType(BackupPurposeType.fromValue(ocpBackupStrategyEntity.getType()));
        ocpBackupStrategy.setBackupMode(BackupMode.fromValue(ocpBackupStrategyEntity.getBackupMode()));
        ocpBackupStrategy.setServiceConfigName(ocpBackupStrategyEntity.getServiceConfigName());

        // Mirrors the write branch in convertToOcpBackupStrategyEntityFromParam. Physical configs
        // go through deserializePhysicalStorageConfig, which also supplies a log storage mode for
        // rows stored without one.
        if (ocpBackupStrategy.getBackupMode().isLogical()) {
            ocpBackupStrategy.setObBackupServiceStorageConfig(
                JsonUtils.fromJson(
                    ocpBackupStrategyEntity.getStorageConfigJson(), ObBackupServiceStorageConfig.class
                )
            );
        } else {
            ocpBackupStrategy.setObBackupServiceStorageConfig(
                deserializePhysicalStorageConfig(ocpBackupStrategyEntity.getStorageConfigJson())
            );
        }

        // The extension JSON may be missing; when it parses to nothing, retainMode and
        // autoCompactEnabled are left at the DTO's defaults.
        BackupExtension backupExtension =
            JsonUtils.fromJson(ocpBackupStrategyEntity.getExtensionJson(), BackupExtension.class);
        if (ObjectUtils.isNotEmpty(backupExtension)) {
            ocpBackupStrategy.setRetainMode(backupExtension.getRetainMode());
            ocpBackupStrategy.setAutoCompactEnabled(backupExtension.isAutoCompactEnabled());
        }
        // Logical strategies point at a backup-restore service. Their storage base info and alarm
        // threshold are replaced with those of the storage record looked up by storageId, so
        // current storage settings override what was stored. Physical strategies point at the
        // cluster itself, using the cluster id and name copied above.
        if (ocpBackupStrategy.getBackupMode().isLogical()) {
            ocpBackupStrategy.getObBackupServiceStorageConfig()
                .setServiceType(BackupServiceType.BACKUP_RESTORE_SERVICE);
            OcpBackupStorage storage = backupStorageConfigService.getStorageConfigById(
                ocpBackupStrategy.getObBackupServiceStorageConfig()
                    .getStorageId());
            ObBackupStorageConfig obBackupStorageConfig = new ObBackupStorageConfig(storage);
            ocpBackupStrategy.getObBackupServiceStorageConfig()
                .setObBackupStorageBaseInfo(obBackupStorageConfig.getObBackupStorageBaseInfo());
            ocpBackupStrategy.getObBackupServiceStorageConfig()
                .setAlarmStoragePercentageThreshold(obBackupStorageConfig.getAlarmStoragePercentageThreshold());
        } else {
            ocpBackupStrategy.getObBackupServiceStorageConfig().setServiceType(BackupServiceType.OB_CLUSTER);
            ocpBackupStrategy.getObBackupServiceStorageConfig().setServiceId(ocpBackupStrategy.getClusterId());
            ocpBackupStrategy.getObBackupServiceStorageConfig().setServiceName(ocpBackupStrategy.getClusterName());
        }

        // An anonymous TypeReference subclass is used so the generic Map<String, String> type
        // survives erasure when the JSON is parsed.
        Type mapType = new TypeReference<Map<String, String>>() {
        }.getType();
        Map<String, String> scheduleDateModeMap =
            JsonUtils.fromJsonToType(ocpBackupStrategyEntity.getScheduleDateModeJson(), mapType);
        Map<String, DataBackupMode> dayAndDataBackupModelMap = new HashMap<>();
        // A null map and any exception while building the day map are logged and rethrown as
        // BACKUP_COMMON_PARAMETER_INVALID, so callers see one error code for a bad schedule
        // column. Keys stay strings, as written by convertToOcpBackupStrategyEntity.
        try {
            if (scheduleDateModeMap == null) {
                throw new IllegalArgumentException("scheduleDateModeJson is invalid");
            }
            for (Map.Entry<String, String> e : scheduleDateModeMap.entrySet()) {
                String day = e.getKey();
                DataBackupMode dataBackupMode = DataBackupMode.fromName(e.getValue());
                dayAndDataBackupModelMap.put(day, dataBackupMode);
            }
        } catch (Exception e) {
            log.error("construct dayAndDataBackupModelMap failed", e);
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_PARAMETER_INVALID);
        }

        // Stored trigger times carry no offset, so each is paired with the JVM's current offset;
        // for example, a stored 02:00 read on a host at +08:00 becomes 02:00+08:00. The backup
        // trigger time is dereferenced and must be present, while a missing clean trigger time
        // yields null.
        ocpBackupStrategy.setObBackupScheduleConfig(ObBackupScheduleConfig.builder()
            .backupScheduleEnabled(ocpBackupStrategyEntity.getIsBackupScheduleEnabled())
            .backupScheduleMode(BackupScheduleMode
                .fromValue(ocpBackupStrategyEntity.getSchedulePeriodMode()))
            .backupScheduleTime(OffsetTime.of(ocpBackupStrategyEntity.getBackupScheduleTriggerTime().toLocalTime(),
                OffsetDateTime.now().getOffset()))
            .dayAndDataBackupModelMap(dayAndDataBackupModelMap)
            .startLogBackup(ocpBackupStrategyEntity.getIsLogBackupEnabled())
            .cleanEnabled(ocpBackupStrategyEntity.getIsCleanDataEnabled())
            .cleanScheduleTime(ocpBackupStrategyEntity.getCleanScheduleTriggerTime() != null
                ? OffsetTime.of(ocpBackupStrategyEntity.getCleanScheduleTriggerTime().toLocalTime(),
                OffsetDateTime.now().getOffset()) : null)
            .backupDataRetentionDays(ocpBackupStrategyEntity.getDataRetentionDays())
            .build());
        // The threshold config is always created, even when every threshold column is null, so
        // callers get an object with null fields rather than no object.
        ocpBackupStrategy.setObBackupThresholdConfig(ObBackupThresholdConfig.builder()
            .dataBackupTimeoutMinutes(ocpBackupStrategyEntity.getScheduleTimeoutMinutes())
            .noSuccessfulDataBackupAlarmDays(ocpBackupStrategyEntity.getNoSuccessfulDataBackupAlarmDays())
            .libObLogExpireDays(ocpBackupStrategyEntity.getLibObLogRetentionDays())
            .logBackupDelaySeconds(ocpBackupStrategyEntity.getLogBackupDelaySeconds())
            .build());

        // A linked secondary strategy is loaded by id and merged into this DTO; entities without a
        // secondaryId leave the secondary fields unset.
        if (ObjectUtils.isNotEmpty(ocpBackupStrategyEntity.getSecondaryId())) {
            OcpBackupStrategyEntity secondaryStrategy =
                ocpBackupStrategyDao.selectByPrimaryKey(ocpBackupStrategyEntity.getSecondaryId());
            this.attachSecondaryBackupToStrategy(secondaryStrategy, ocpBackupStrategy);
        }
        return ocpBackupStrategy;
    }

    /**
     * 将 ObBackupServiceStorageConfig 在数据库中存储的样式 (敏感信息加密后的字符串)
     * 业务层 (ObBackupServiceStorageConfig) <---> 数据层 (String)
     */
    public String serializePhysicalStorageConfig(ObBackupServiceStorageConfig storageConfig) {
        // 使用深拷贝防止在克隆中影响原本数据
        ObBackupServiceStorageConfig snapshot =
            JsonUtils.UNSAFE_OBJECT_MAPPER.convertValue(storageConfig, ObBackupServiceStorageConfig.class);
        // Only the access key of an INDEPENDENT log storage goes through
        // BackupCryptoUtils.encrypt; for SAME_AS_DATA or a null mode the copy is serialized as it
        // is. The key is replaced on the copy, so the caller's config keeps its own key.
        if (snapshot.getLogStorageMode() == LogStorageMode.INDEPENDENT) {
            ObBackupStorageBaseInfo logStorage = snapshot.getLogBackupStorageBaseInfo();
            if (logStorage != null) {
                ObjectStorageAccessKey accessKey = logStorage.getObjectStorageAccessKey();
                if (accessKey != null) {
                    logStorage.setObjectStorageAccessKey(BackupCryptoUtils.encrypt(accessKey));
                }
            }
        }
        return JsonUtils.unsafeToJson(snapshot);
    }

    /**
     * 在数据库中定义的含有敏感信息的 ObBackupServiceStorageConfig 使用 String 进行存储
     * 解析为业务层使用的敏感信息已解密的 ObBackupServiceStorageConfig
     */
    public ObBackupServiceStorageConfig deserializePhysicalStorageConfig(String storageConfigJson) {
        ObBackupServiceStorageConfig storageConfig =
            JsonUtils.fromJson(storageConfigJson, ObBackupServiceStorageConfig.class);
        if (storageConfig.getLogStorageMode() == null) {
            // 数据在更新时，正常情况下会将该字段设置为 SAME_AS_DATA 或者 INDEPENDENT
            // 但是对于已经存在的数据，该字段均为 null
            storageConfig.setLogStorageMode(LogStorageMode.SAME_AS_DATA);
            // Legacy rows are set to SAME_AS_DATA, and any log storage info or log alarm threshold
            // in them is dropped, so callers never see independent log settings under a shared
            // mode. The early return skips the decrypt step, which applies only to INDEPENDENT.
            storageConfig.setLogBackupStorageBaseInfo(null);
            storageConfig.setLogAlarmStoragePercentageThreshold(null);
            return storageConfig;
        }
        // Must stay the exact inverse of serializePhysicalStorageConfig: the same field, under the
        // same mode and null checks, goes through BackupCryptoUtils.decrypt. If the condition
        // changed on one side only, a key would be transformed twice or not at all.
        if (storageConfig.getLogStorageMode() == LogStorageMode.INDEPENDENT) {
            ObBackupStorageBaseInfo logStorage = storageConfig.getLogBackupStorageBaseInfo();
            if (logStorage != null) {
                ObjectStorageAccessKey accessKey = logStorage.getObjectStorageAccessKey();
                if (accessKey != null) {
                    logStorage.setObjectStorageAccessKey(BackupCryptoUtils.decrypt(accessKey));
                }
            }
        }
        return storageConfig;
    }

    /**
     * Builds the strategy DTO straight from a request, with no database lookups or JSON. Id,
     * timestamps and secondaryId are not set, and the type is always BACKUP.
     */
    public OcpBackupStrategy convertToOcpBackupStrategyFromParam(OcpBackupObject ocpBackupObject,
        ObBackupStrategyParam param) {
        OcpBackupStrategy strategy = new OcpBackupStrategy();
        attachBackupObject(ocpBackupObject, strategy);
        strategy.setBackupMode(param.getBackupMode());
        strategy.setType(BackupPurposeType.BACKUP);
        strategy.setObBackupServiceStorageConfig(param.getObBackupServiceStorageConfig());
        strategy.setServiceConfigName(param.getObBackupServiceStorageConfig().getServiceName());
        strategy.setObBackupScheduleConfig(param.getObBackupScheduleConfig());
        strategy.setObBackupThresholdConfig(param.getObBackupThresholdConfig());
        strategy.setSecondaryBackupEnabled(param.isSecondaryBackupEnabled());
        strategy.setObSecondaryBackupConfig(param.getObSecondaryBackupConfig());
        strategy.setRetainMode(param.getRetainMode());
        strategy.setAutoCompactEnabled(param.isAutoCompactEnabled());
        return strategy;
    }

    /**
     * Assembles the agent service view from its entity. The storage config is parsed and
     * decrypted, hosts are resolved through HostService, and each agent type's editable config
     * items are filled with stored values or template defaults.
     */
    public BackupRestoreAgentServiceInfo convertToBackupRestoreAgentServiceInfo(
        OcpBackupRestoreServiceEntity ocpBackupRestoreAgentServiceEntity) {
        BackupRestoreAgentServiceInfo agentServiceInfo = BackupRestoreAgentServiceInfo.builder().build();
        agentServiceInfo.setId(ocpBackupRestoreAgentServiceEntity.getId());
        agentServiceInfo.setCreateTime(ocpBackupRestoreAgentServiceEntity.getCreateTime());
        agentServiceInfo.setUpdateTime(ocpBackupRestoreAgentServiceEntity.getUpdateTime());
        agentServiceInfo.setName(ocpBackupRestoreAgentServiceEntity.getName());
        agentServiceInfo.setAgentType(AgentType.fromValue(ocpBackupRestoreAgentServiceEntity.getType()));
        agentServiceInfo.setVersion(ocpBackupRestoreAgentServiceEntity.getVersion());
        agentServiceInfo.setRpmVersion(ocpBackupRestoreAgentServiceEntity.getRpmVersion());
        // Architecture is not stored; it is derived from the RPM version string on every read.
        agentServiceInfo.setArchitecture(RpmParser.getArchitecture(ocpBackupRestoreAgentServiceEntity.getRpmVersion()));
        agentServiceInfo.setLogCleanPercentageThreshold(
            ocpBackupRestoreAgentServiceEntity.getCleanLogPercentageThreshold());
        agentServiceInfo.setAgentServiceStatus(
            AgentServiceStatus.fromValue(ocpBackupRestoreAgentServiceEntity.getStatus()));
        agentServiceInfo.setObBackupStorageConfig(
            BackupCryptoUtils.decrypt(
                JsonUtils.fromJson(ocpBackupRestoreAgentServiceEntity.getStorageConfigJson(),
                    ObBackupStorageConfig.class)));

        // Hosts that no longer exist are skipped without error, so the returned list can be
        // shorter than the stored JSON array. Host details come from HostService, while agent
        // status comes from the stored JSON.
        List<BackupHostInfo> backupHostInfoList = JsonUtils
            .toCollection(ocpBackupRestoreAgentServiceEntity.getHostInfoJsonArray(), BackupHostInfo.class);
        List<BackupHost> hosts = new ArrayList<>();
        backupHostInfoList.forEach(hostIdAndStatusInfo -> {
            if (!hostService.hostExists(hostIdAndStatusInfo.getHostId())) {
                return;
            }
            BackupHost backupHost = BackupHost.transferFromHost(hostService.findHost(hostIdAndStatusInfo.getHostId()));
            backupHost.setAgentStatus(hostIdAndStatusInfo.getAgentStatus());
            hosts.add(backupHost);
        });
        agentServiceInfo.setHostList(hosts);

        List<ConfigIdAndTypeInfo> configIdAndTypeInfoList = JsonUtils
            .toCollection(ocpBackupRestoreAgentServiceEntity.getConfigIdAndTypeJsonArray(),
                ConfigIdAndTypeInfo.class);
        agentServiceInfo.setConfigIdAndTypeInfoList(configIdAndTypeInfoList);

        // Merges the current values of all configs referenced by this service into one
        // name-to-value map; if two configs define the same item name, the later one in the list
        // wins.
        Map<String, String> actualConfigNameAndValue = new HashMap<>();
        configIdAndTypeInfoList.forEach(configIdAndTypeInfo -> {
            OcpBackupRestoreConfigEntity config = ocpBackupRestoreConfigDao
                .getBackupRestoreConfigByConfigId(configIdAndTypeInfo.getConfigId());
            // Config meta rows are found by a name built from the config's name and the agent type
            // via BackupConstants.configNameFormat, so changing that format stops existing rows
            // from matching. The config entity is dereferenced, so each referenced config id must
            // exist.
            List<OcpBackupConfigMetaEntity> configMetaList = ocpBackupConfigMetaDao
                .getConfigListByConfigName(
                    String.format(BackupConstants.configNameFormat, config.getConfigName(),
                        configIdAndTypeInfo.getAgentType().getValue()));
            // Decryption runs on the meta list before mapping, and its return value is not used,
            // so the values put into the map are those left in the list afterwards.
            BackupCryptoUtils.decrypt(configMetaList);
            configMetaList.stream()
                .map(AgentConfigItem::fromConfigMeta)
                .forEach(agentConfigItem -> actualConfigNameAndValue.put(agentConfigItem.getName(),
                    agentConfigItem.getCurrentValue()));
        });
        // Only items that are neither read-only nor exempt from configuration are returned. Each
        // template item is cloned before its current value is set, so the templates from
        // BackupDataConfiguration are not changed. Example: an item with default 10 and stored
        // value 20 is returned with current value 20, or with 10 when nothing is stored.
        Map<AgentType, List<AgentConfigItem>> agentTypeAndConfigItemsMap = new HashMap<>();
        AgentConfigTemplates agentConfigTemplates = backupDataConfiguration.getAgentConfigTemplates();
        for (AgentConfigTemplate agentConfigTemplate : agentConfigTemplates.getAgentConfigTemplates()) {
            List<AgentConfigItem> configItemList = agentConfigTemplate.getAgentConfigItems().stream()
                .filter(itemTemplate -> !itemTemplate.isReadonly() && itemTemplate.isNeedConfig())
                .map(itemTemplate -> {
                        AgentConfigItem itemConfig = itemTemplate.clone();
                        // 如果元数据记录的别名里面有当前 key 值对应的交付配置的别名实现替换；否则使用默认值
                        String currentValue =
                            actualConfigNameAndValue.getOrDefault(itemConfig.getName(), itemConfig.getDefaultValue());
                        itemConfig.setCurrentValue(currentValue);
                        return itemConfig;
                    }
                )
                .collect(Collectors.toList());
            // One list per agent type; if two templates share an agent type, the later one
            // replaces the earlier one.
            agentTypeAndConfigItemsMap.put(agentConfigTemplate.getAgentType(), configItemList);
        }
        agentServiceInfo.setAgentTypeAndConfigItemsMap(agentTypeAndConfigItemsMap);
        return agentServiceInfo;
    }

    /**
     * Parses only the stored host list, with no host existence check, unlike
     * convertToBackupRestoreAgentServiceInfo.
     */
    public List<BackupHostInfo> convertToHostIdAndStatusInfoList(
        OcpBackupRestoreServiceEntity ocpBackupRestoreServiceEntity) {
        List<BackupHostInfo> backupHostInfoList = JsonUtils
            .toCollection(ocpBackupRestoreServiceEntity.getHostInfoJsonArray(), BackupHostInfo.class);
        return backupHostInfoList;
    }

    /**
     * Rebuilds the inspect config from its entity. The start and end trigger times are paired with
     * the JVM's current offset, as strategy schedule times are, and both must be present.
     */
    public OcpBackupSamplingInspectConfig convertToOcpBackupSamplingInspectConfig(
        OcpBackupSamplingInspectEntity ocpBackupSamplingInspectEntity) {
        OcpBackupSamplingInspectConfig config = new OcpBackupSamplingInspectConfig();
        config.setId(ocpBackupSamplingInspectEntity.getId());
        config.setName(ocpBackupSamplingInspectEntity.getName());
        config.setBackupMode(BackupMode.fromValue(ocpBackupSamplingInspectEntity.getBackupMode()));
        config.setCreateTime(ocpBackupSamplingInspectEntity.getCreateTime());
        config.setUpdateTime(ocpBackupSamplingInspectEntity.getUpdateTime());
        config.setTriggerStartTime(OffsetTime.of(ocpBackupSamplingInspectEntity.getTriggerStartTime().toLocalTime(),
            OffsetDateTime.now().getOffset()));
        config.setTriggerEndTime(OffsetTime.of(ocpBackupSamplingInspectEntity.getTriggerEndTime().toLocalTime(),
            OffsetDateTime.now().getOffset()));
        config.setRestoreClusterName(ocpBackupSamplingInspectEntity.getRestoreClusterName());
        config.setRestoreClusterId(ocpBackupSamplingInspectEntity.getRestoreClusterId());
        config.setInspectEnabled(ocpBackupSamplingInspectEntity.getIsInspectEnabled());
        // Inspect objects whose cluster no longer exists are dropped before conversion, so removed
        // clusters shrink the list instead of reaching the cluster lookup in
        // convertToOcpBackupObject.
        config.setOcpBackupObjects(
            JsonUtils.toCollection(ocpBackupSamplingInspectEntity.getInspectObjectsJsonArray(), ObBackupObject.class)
                .stream()
                .filter(obBackupObject -> backupOcpMetaDaoManager.isClusterExist(obBackupObject.getClusterId()))
                .map(this::convertToOcpBackupObject)
                .collect(Collectors.toList()));
        config.setRestoreTenantInfoParam(
            JsonUtils.fromJson(ocpBackupSamplingInspectEntity.getRestoreTenantJson(), RestoreTenantInfoParam.class));
        return config;
    }

    /**
     * Builds a new agent service entity in INSTALLING status, without id or timestamps. The short
     * version is derived from the RPM version, and architecture is not stored but derived on read.
     */
    public OcpBackupRestoreServiceEntity convertToOcpBackupRestoreAgentServiceDo(
        BackupRestoreAgentServiceConfigParam param,
        List<ConfigIdAndTypeInfo> configIdAndTypeInfoList,
        List<BackupHostInfo> backupHostInfoList,
        ObBackupStorageConfig storageConfig) {
        OcpBackupRestoreServiceEntity ocpBackupRestoreServiceEntity = new OcpBackupRestoreServiceEntity();
        ocpBackupRestoreServiceEntity.setName(param.getName());
        ocpBackupRestoreServiceEntity.setType(param.getAgentType().getValue());
        ocpBackupRestoreServiceEntity.setRpmVersion(param.getRpmVersion());
        ocpBackupRestoreServiceEntity.setVersion(BackupUtils.getShortRpmVersion(param.getRpmVersion()));
        ocpBackupRestoreServiceEntity.setStatus(AgentServiceStatus.INSTALLING.getValue());
        ocpBackupRestoreServiceEntity.setCleanLogPercentageThreshold(param.getLogCleanPercentageThreshold());
        // BackupCryptoUtils.encrypt runs on a new ObBackupStorageConfig built from the given one,
        // and convertToBackupRestoreAgentServiceInfo reverses it with decrypt. Without a storage
        // config the column stays unset.
        if (storageConfig != null) {
            ObBackupStorageConfig agentStorageConfig = new ObBackupStorageConfig(storageConfig);
            ocpBackupRestoreServiceEntity
                .setStorageConfigJson(JsonUtils.unsafeToJson(BackupCryptoUtils.encrypt(agentStorageConfig)));
        }
        ocpBackupRestoreServiceEntity.setConfigIdAndTypeJsonArray(JsonUtils.toJson(configIdAndTypeInfoList));
        ocpBackupRestoreServiceEntity.setHostInfoJsonArray(JsonUtils.toJson(backupHostInfoList));
        return ocpBackupRestoreServiceEntity;
    }

    /**
     * The cluster id and name are taken from the cluster record looked up by the param's restore
     * cluster id, not from the request. Backup objects and tenant info are stored as JSON for
     * convertToOcpBackupSamplingInspectConfig to read back.
     */
    public OcpBackupSamplingInspectEntity convertToOcpBackupSamplingInspectDo(ObSamplingInspectStrategyParam param) {
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(param.getRestoreClusterId());
        OcpBackupSamplingInspectEntity inspectDo = new OcpBackupSamplingInspectEntity();
        inspectDo.setName(param.getName());
        inspectDo.setTriggerStartTime(LOCAL_TIME_CONVERTER.toTime(param.getStartTime()));
        inspectDo.setTriggerEndTime(LOCAL_TIME_CONVERTER.toTime(param.getEndTime()));
        inspectDo.setInspectObjectsJsonArray(JsonUtils.toJson(param.getObBackupObjectList()));
        inspectDo.setRestoreClusterId(obClusterEntity.getId());
        inspectDo.setRestoreTenantJson(JsonUtils.toJson(param.getRestoreTenantInfoParam()));
        inspectDo.setRestoreClusterName(obClusterEntity.getName());
        inspectDo.setBackupMode(param.getBackupMode().getValue());
        return inspectDo;
    }

    /**
     * Finds which backup object covers the backed-up tenant. A tenant-level primary strategy
     * matched by cluster name, cluster id and tenant name is preferred; failing that, any
     * cluster-level strategy of the same cluster is used. Example: cluster c1 with only a cluster
     * strategy returns a cluster-dimension object for c1, and with neither,
     * BACKUP_STRATEGY_NO_EXISTED is thrown with the cluster id.
     */
    public OcpBackupObject convertToBackupObjectFromRestoreTenantParam(
        RestoreOnlineTenantCompletedParam restoreTenantCompletedParam) {
        ObClusterEntity obClusterEntity =
            clusterDaoManager.nullSafeGetCluster(restoreTenantCompletedParam.getBackupClusterId());
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(restoreTenantCompletedParam.getBackupTenantId());
        OcpBackupStrategyEntityExample entityExample = new OcpBackupStrategyEntityExample();
        entityExample.createCriteria()
            .andObClusterNameEqualTo(obClusterEntity.getName())
            .andClusterIdEqualTo(obClusterEntity.getId())
            .andTypeEqualTo(BackupPurposeType.BACKUP.getValue())
            .andBackupDimensionEqualTo(BackupDimension.TENANT.name())
            .andObTenantNameEqualTo(restoreTenantCompletedParam.getBackupTenantName());
        // The tenant strategy is matched by the tenant name in the param, while the returned
        // object's tenant comes from the tenant looked up by id.
        List<OcpBackupStrategyEntity> strategyEntities = ocpBackupStrategyDao.selectByExample(entityExample);
        if (CollectionUtils.isNotEmpty(strategyEntities)) {
            return convertToOcpBackupObject(new ObBackupObject(obClusterEntity.getId(), tenantEntity.getId()));
        }
        // The example is cleared before new criteria are built, so the tenant conditions do not
        // carry into the second query. This query has no type filter, so a cluster-dimension
        // strategy of any type counts.
        entityExample.clear();
        entityExample.createCriteria()
            .andObClusterNameEqualTo(obClusterEntity.getName())
            .andClusterIdEqualTo(obClusterEntity.getId())
            .andBackupDimensionEqualTo(BackupDimension.CLUSTER.name());
        strategyEntities = ocpBackupStrategyDao.selectByExample(entityExample);
        if (CollectionUtils.isNotEmpty(strategyEntities)) {
            return convertToOcpBackupObject(new ObBackupObject(obClusterEntity.getId()));
        }
        throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_NO_EXISTED,
            restoreTenantCompletedParam.getBackupClusterId());
    }

    /**
     * Maps a task instance to an expiration clean task view. Cluster fields come from a
     * cluster-only lookup of the task's cluster, which must be set, and the mode and dimension are
     * fixed to LOGICAL_BACKUP and CLUSTER. Status is left unset when the task has none.
     */
    public ObClusterExpirationDataCleanTask convertFromBasicTaskInstance(BasicTaskInstance taskInstance) {
        ObClusterExpirationDataCleanTask task = new ObClusterExpirationDataCleanTask();
        task.setId(taskInstance.getId());
        OcpBackupObject ocpBackupObject = convertToOcpBackupObject(new ObBackupObject(taskInstance.getCluster().getId()));
        task.setClusterId(ocpBackupObject.getClusterId());
        task.setObClusterId(ocpBackupObject.getObClusterId());
        task.setClusterName(ocpBackupObject.getClusterName());
        task.setStartTime(taskInstance.getStartTime());
        task.setEndTime(taskInstance.getFinishTime());
        if (taskInstance.getStatus() != null) {
            task.setStatus(State.fromValue(taskInstance.getStatus().getValue()));
        }
        task.setBackupMode(BackupMode.LOGICAL_BACKUP);
        task.setBackupDimension(BackupDimension.CLUSTER);
        return task;
    }

    /**
     * Collects what scheduling needs from a primary strategy entity. The schedule mode must
     * resolve, or an UnexpectedException naming backupScheduleMode is thrown. The day map comes
     * from a full convertToOcpBackupStrategyFromEntity, which also runs its storage and secondary
     * lookups and its schedule JSON checks, while scheduleTime is the raw stored value without an
     * offset.
     */
    public BackupScheduleParam convertToBackupScheduleParam(OcpBackupObject ocpBackupObject,
        OcpBackupStrategyEntity strategyEntity, BackupExtension backupExtension) {
        return BackupScheduleParam.builder()
            .ocpBackupObject(ocpBackupObject)
            .backupMode(BackupMode.fromValue(strategyEntity.getBackupMode()))
            .backupScheduleMode(Optional.ofNullable(
                    BackupScheduleMode.fromValue(strategyEntity.getSchedulePeriodMode()))
                .orElseThrow(() -> new UnexpectedException(ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                    "backupScheduleMode")))
            .scheduleTime(strategyEntity.getBackupScheduleTriggerTime())
            .dayAndDataBackupModelMap(
                convertToOcpBackupStrategyFromEntity(strategyEntity).getObBackupScheduleConfig()
                    .getDayAndDataBackupModelMap())
            .logBackupEnabled(strategyEntity.getIsLogBackupEnabled())
            .configName(strategyEntity.getServiceConfigName())
            .backupExtension(backupExtension)
            .build();
    }
}
