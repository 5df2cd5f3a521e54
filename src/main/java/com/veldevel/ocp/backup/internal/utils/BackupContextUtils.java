/*
 * Converts backup request objects into the string key-value Context or Argument maps that drive
 * backup, restore, secondary-backup, agent and sampling-inspection tasks, and reads some of those
 * maps back into objects. Every backup-object path goes through setContextFromOcpBackupObject to
 * write cluster and tenant identity keys. convertToOcpBackupObject reads those same keys back, so
 * key names and the rule that tenant keys are written only for the TENANT dimension must stay in
 * step on both sides. Structured values travel as JSON strings. Spring injects the DAOs, host
 * services and property manager, while the static restore helper uses none of them.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.veldevel.ocp.backup.entity.OcpBackupSamplingInspectEntity;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleConfig;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.enums.BackupTaskTriggerType;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupSamplingInspectDao;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupSamplingInspectConfig;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.request.BackupRestoreAgentParam;
import com.veldevel.ocp.backup.model.dto.request.BackupScheduleParam;
import com.veldevel.ocp.backup.model.dto.request.SecondaryBackupCleanScheduleParam;
import com.veldevel.ocp.backup.model.task.PhysicalUpdateLogBackupTaskParam;
import com.veldevel.ocp.backup.utils.BackupCryptoUtils;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BackupContextUtils {

    @Autowired
    private BackupModelConvertService backupModelConvertService;
    @Autowired
    private HostManager hostManager;
    @Autowired
    private HostService hostService;
    @Autowired
    private OcpBackupSamplingInspectDao ocpBackupSamplingInspectDao;
    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    /**
     * Builds restore info from three JSON entries: data storage, optional log storage and tenant
     * info. When logStorageBaseInfo is absent or empty, the log storage is the same object as the
     * data storage, so both setters receive one instance. Otherwise the log entry is parsed into
     * its own object and its access key is decrypted.
     */
    public static RestoreTenantInfo getPhysicalRestoreTenantInfo(Context context) {
        ObBackupStorageBaseInfo data =
            JsonUtils.fromJson(context.get("storageBaseInfo"), ObBackupStorageBaseInfo.class);
        // Default log storage aliases the data storage, so any change made through one is seen
        // through the other.
        ObBackupStorageBaseInfo log = data;
        String logJson = context.get("logStorageBaseInfo");
        if (ObjectUtils.isNotEmpty(logJson)) {
            log = JsonUtils.fromJson(logJson, ObBackupStorageBaseInfo.class);
            // Only the separately parsed log storage has its access key passed through decrypt;
            // the data storage key is set exactly as it was stored.
            log.setObjectStorageAccessKey(BackupCryptoUtils.decrypt(log.getObjectStorageAccessKey()));
        }
        RestoreTenantInfo info = JsonUtils.fromJson(context.get("restoreTenantInfo"), RestoreTenantInfo.class);
        info.setBackupStorage(data);
        info.setLogBackupStorage(log);
        return info;

    }

    /**
     * Context for an immediate backup: identity keys plus backupNow fixed to "true". The compact
     * flag becomes startClusterCompact, and the chosen storage base info is stored as JSON.
     */
    public Context convertToContext(BackupNowParam backupNowParam, OcpBackupObject ocpBackupObject) {
        Context context = new Context();
        setContextFromOcpBackupObject(context, ocpBackupObject);
        context.put("backupNow", Boolean.toString(true));
        context.put("backupMode", backupNowParam.getBackupMode().getValue());
        context.put("dataBackupMode", backupNowParam.getDataBackupMode().name());
        context.put("startClusterCompact", Boolean.valueOf(backupNowParam.isCompact()).toString());
        context.put("storageBaseInfo", JsonUtils.unsafeToJson(
            backupNowParam.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo()));
        return context;
    }

    /**
     * Writes the identity keys that convertToOcpBackupObject later parses; cluster and OB cluster
     * ids are stringified with String.valueOf.
     */
    public void setContextFromOcpBackupObject(Context context, OcpBackupObject ocpBackupObject) {
        context.put(ContextKey.CLUSTER_ID.getValue(), String.valueOf(ocpBackupObject.getClusterId()));
        context.put(ContextKey.OB_CLUSTER_ID.getValue(), String.valueOf(ocpBackupObject.getObClusterId()));
        context.put(ContextKey.OB_VERSION.getValue(), ocpBackupObject.getObVersion());
        context.put("obClusterName", ocpBackupObject.getClusterName());
        context.put("backupDim", ocpBackupObject.getBackupDimension().name());
        // Tenant id and name keys exist only for the TENANT dimension, matching the TENANT-only
        // read in convertToOcpBackupObject.
        if (ocpBackupObject.getBackupDimension() == BackupDimension.TENANT) {
            context.put(ContextKey.OB_TENANT_ID, String.valueOf(ocpBackupObject.getObTenantId()));
            context.put(ContextKey.TENANT_ID, String.valueOf(ocpBackupObject.getTenantId()));
            context.put(ContextKey.TENANT_NAME, ocpBackupObject.getTenantName());
        }
        // The tenantName key is always written: "*" for the CLUSTER dimension, otherwise the
        // object's tenant name.
        context.put("tenantName", BackupDimension.CLUSTER == ocpBackupObject.getBackupDimension() ? "*"
            : ocpBackupObject.getTenantName());
    }

    /**
     * Scheduled-backup Argument; it can be passed to setContextFromOcpBackupObject because
     * Argument is usable wherever a Context is expected. triggerType is SCHEDULED, and
     * startLogBackup and checkBeforeDataBackup are always "true". The day-to-mode map is stored as
     * JSON under scheduleDayMode.
     */
    public Argument convertToContext(BackupScheduleParam scheduleParam) {
        Argument argument = new Argument();
        setContextFromOcpBackupObject(argument, scheduleParam.getOcpBackupObject());
        argument.put("backupMode", scheduleParam.getBackupMode().getValue());
        argument.put("triggerType", BackupTaskTriggerType.SCHEDULED.name());
        argument.put("scheduleTime", scheduleParam.getScheduleTime().toString());
        argument.put("configName", scheduleParam.getConfigName());
        argument.put("startLogBackup", Boolean.TRUE.toString());
        argument.put("checkBeforeDataBackup", Boolean.TRUE.toString());
        argument.put("scheduleMode", scheduleParam.getBackupScheduleMode().getValue());
        argument.put("scheduleDayMode",
            JsonUtils.toJsonString(scheduleParam.getDayAndDataBackupModelMap()));
        argument.put("startClusterCompact",
            Boolean.valueOf(scheduleParam.getBackupExtension().isAutoCompactEnabled()).toString());
        return argument;
    }

    /**
     * Secondary-backup Argument: schedule configs and target storage as JSON, plus the target
     * cloud name and location read from PropertyManager at call time.
     */
    public Argument covertToSecondaryBackupContext(OcpBackupObject ocpBackupObject,
            List<UnifiedBackupScheduleConfig> scheduleConfigs, ObBackupStorageBaseInfo storageBaseInfo) {
        Argument argument = new Argument();
        setContextFromOcpBackupObject(argument, ocpBackupObject);
        argument.put("secondaryBackupScheduleConfig", JsonUtils.unsafeToJson(scheduleConfigs));
        argument.put("secondaryBackupStorageConfig", JsonUtils.unsafeToJson(storageBaseInfo));

        argument.put("secondaryBackupTargetCloudName",
            propertyManager.getSecondaryBackupTargetCloudName());
        argument.put("secondaryBackupTargetCloudLocation",
            propertyManager.getSecondaryBackupTargetCloudLocation());
        return argument;
    }

    /**
     * Secondary-backup cleanup Argument. It carries both the secondary and primary storage as
     * JSON. The retention days value must be non-null, because toString is called on it directly.
     */
    public Argument convertToCleanSecondaryBackupContext(SecondaryBackupCleanScheduleParam param) {
        Argument argument = new Argument();
        setContextFromOcpBackupObject(argument, param.getOcpBackupObject());
        argument.put("secondaryBackupStorageBaseInfo", JsonUtils.unsafeToJson(param.getSecondaryStorageBaseInfo()));
        argument.put("storageBaseInfo", JsonUtils.unsafeToJson(param.getStorageBaseInfo()));
        argument.put("dataRetentionDays", param.getBackupDataRetentionDays().toString());

        argument.put("secondaryBackupTargetCloudName",
            propertyManager.getSecondaryBackupTargetCloudName());
        argument.put("secondaryBackupTargetCloudLocation",
            propertyManager.getSecondaryBackupTargetCloudLocation());
        return argument;
    }

    /**
     * Reverses setContextFromOcpBackupObject. backupDim must be an exact enum constant name, or
     * valueOf throws IllegalArgumentException. The cluster ids must parse as longs, or
     * Long.valueOf throws NumberFormatException.
     */
    public OcpBackupObject convertToOcpBackupObject(Context context) {
        BackupDimension backupDimension = BackupDimension.valueOf(context.get("backupDim"));
        String clusterName = context.get("obClusterName");
        Long clusterId = Long.valueOf(context.get(ContextKey.CLUSTER_ID.getValue()));
        Long obClusterId = Long.valueOf(context.get(ContextKey.OB_CLUSTER_ID.getValue()));
        String obVersion = context.get(ContextKey.OB_VERSION.getValue());
        OcpBackupObject ocpBackupObject = OcpBackupObject.builder()
            .clusterId(clusterId)
            .clusterName(clusterName)
            .obClusterId(obClusterId)
            .obVersion(obVersion)
            .backupDimension(backupDimension)
            .build();
        // Only fills the version when the context carried none; a lookup failure leaves it empty
        // instead of aborting the conversion.
        fillObVersionFromMetaDbNoException(ocpBackupObject);
        // Tenant keys are parsed only for TENANT, so cluster-level contexts without tenant ids
        // still convert.
        if (BackupDimension.TENANT == ocpBackupObject.getBackupDimension()) {
            String tenantName = context.get(ContextKey.TENANT_NAME);
            Long obTenantId = Long.valueOf(context.get(ContextKey.OB_TENANT_ID));
            Long tenantId = Long.valueOf(context.get(ContextKey.TENANT_ID));
            ocpBackupObject.setTenantName(tenantName);
            ocpBackupObject.setTenantId(tenantId);
            ocpBackupObject.setObTenantId(obTenantId);
        }
        return ocpBackupObject;
    }

    /**
     * Agent-task context for the host named by the param. It uses the host's inner IP and SSH
     * port, and asks HostManager for the mgragent RPC port from the host id and its published
     * ports.
     */
    public Context convertToContext(BackupRestoreAgentParam param) {
        Host host = hostService.findHost(param.getHostId());
        String ip = host.getInnerIpAddress();
        String port = String.valueOf(host.getSshPort());
        String rpcPort = hostManager.findMgragentPort(host.getId(), host.getPublishPorts());
        String version = param.getVersion();

        Context context = new Context();
        context.put("serviceId", String.valueOf(param.getServiceId()));
        context.put(ContextKey.HOST_ID.getValue(), String.valueOf(host.getId()));
        context.put("ip", ip);
        context.put("sshPort", port);
        context.put("rpcPort", rpcPort);
        context.put("agentType", param.getAgentType().getValue());
        context.put("version", version);
        return context;
    }

    /**
     * Sampling-inspection Argument built from a stored strategy row. The schedule start and end
     * keys are written only when those times are set. restoreClusterId must be non-null, because
     * toString is called on it.
     */
    public Argument convertToContext(OcpBackupSamplingInspectEntity inspectEntity) {
        Argument argument = new Argument();
        argument.put("strategyId", inspectEntity.getId().toString());
        argument.put("strategyName", inspectEntity.getName());
        argument.put("backupMode", inspectEntity.getBackupMode());
        if (inspectEntity.getTriggerStartTime() != null) {
            argument.put("scheduleStartTime", inspectEntity.getTriggerStartTime().toString());
        }
        if (inspectEntity.getTriggerEndTime() != null) {
            argument.put("scheduleEndTime", inspectEntity.getTriggerEndTime().toString());
        }
        // The inspect objects and restore tenant fields are already JSON strings on the entity, so
        // they are stored without re-serializing.
        argument.put("backupObjectList", inspectEntity.getInspectObjectsJsonArray());
        argument.put("restoreClusterName", inspectEntity.getRestoreClusterName());
        argument.put("restoreClusterId", inspectEntity.getRestoreClusterId().toString());
        argument.put("restoreTenantModel", inspectEntity.getRestoreTenantJson());

        return argument;
    }

    /**
     * Reads only strategyId from the context and reloads the row through the DAO. The resulting
     * config reflects the current stored strategy, not the other values copied into the Argument.
     */
    public OcpBackupSamplingInspectConfig convertContextToInspectConfig(Context context) {
        Long strategyId = Long.valueOf(context.get("strategyId"));
        OcpBackupSamplingInspectEntity inspectEntity = ocpBackupSamplingInspectDao.selectByPrimaryKey(strategyId);
        return backupModelConvertService.convertToOcpBackupSamplingInspectConfig(inspectEntity);
    }

    /**
     * Best-effort version lookup. It does nothing when a version is already present or no cluster
     * id is known. Any exception is logged as a warning and swallowed, including one caused by a
     * null cluster result.
     */
    private void fillObVersionFromMetaDbNoException(OcpBackupObject ocpBackupObject) {
        if (StringUtils.isNotEmpty(ocpBackupObject.getObVersion()) || ocpBackupObject.getClusterId() == null) {
            return;
        }
        try {
            ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(ocpBackupObject.getClusterId());
            ocpBackupObject.setObVersion(cluster.getObVersion());
        } catch (Exception e) {
            log.warn("can't get cluster version, clusterId={}, errorMsg={}", ocpBackupObject.getClusterId(),
                    e.getMessage());
        }
    }

    /**
     * Parses the JSON under storageExtParam into the log-backup update parameters.
     */
    public PhysicalUpdateLogBackupTaskParam convertToPhysicalUpdateLogBackupTaskParam(Context context) {
        String param = context.get("storageExtParam");
        return JsonUtils.fromJson(param, PhysicalUpdateLogBackupTaskParam.class);
    }

}
