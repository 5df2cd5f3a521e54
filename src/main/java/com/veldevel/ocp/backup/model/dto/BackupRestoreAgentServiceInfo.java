package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.enums.AgentServiceStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.model.MetaDbConnectConfig;
import com.veldevel.ocp.backup.model.configuration.AgentConfigItem;
import com.veldevel.ocp.backup.model.dto.request.BackupRestoreAgentServiceConfigParam;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStorageParam;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * A backup/restore agent service: its agents' type and version, its hosts, the configs of each
 * agent type and the storage that its backups go to.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupRestoreAgentServiceInfo {

    private Long id;

    private Date createTime;

    private Date updateTime;

    private String name;

    private AgentType agentType;

    private String version;

    private String rpmVersion;

    private String architecture;

    private Long logCleanPercentageThreshold;

    private AgentServiceStatus agentServiceStatus;

    private ObBackupStorageConfig obBackupStorageConfig;

    private List<BackupHost> hostList;

    private List<ConfigIdAndTypeInfo> configIdAndTypeInfoList;

    private Map<AgentType, List<AgentConfigItem>> agentTypeAndConfigItemsMap;

    public boolean contains(Long hostId) {
        return findByHostId(hostId).isPresent();
    }

    /**
     * Whether the service backs up (BACKUP or BACKUP_RESTORE agents) into the given agent meta db
     * schema: its configured meta database name is the schema, possibly with the platform's prefix
     * before it.
     */
    public boolean canBackupForAgentDbSchema(String agentMetaDbSchema) {
        if (StringUtils.isEmpty(agentMetaDbSchema)
            || (agentType != AgentType.BACKUP && agentType != AgentType.BACKUP_RESTORE)
            || agentTypeAndConfigItemsMap == null) {
            return false;
        }
        return agentTypeAndConfigItemsMap.values().stream()
            .filter(Objects::nonNull)
            .flatMap(List::stream)
            .filter(item -> MetaDbConnectConfig.DATABASE_ITEMS.contains(item.getName()))
            .map(item -> StringUtils.defaultIfEmpty(item.getCurrentValue(), item.getDefaultValue()))
            .anyMatch(databaseName -> StringUtils.endsWith(databaseName, agentMetaDbSchema));
    }

    public Optional<BackupHost> findByHostId(Long hostId) {
        if (hostList == null) {
            return Optional.empty();
        }
        return hostList.stream().filter(host -> Objects.equals(host.getHostId(), hostId)).findFirst();
    }

    /**
     * The meta config name of the service's BACKUP agent.
     */
    @JsonIgnore
    public String getDefaultBackupConfigName() {
        return String.format(BackupConstants.configNameFormat, name, AgentType.BACKUP.getValue());
    }

    /**
     * The meta config name of the service's RESTORE agent.
     */
    @JsonIgnore
    public String getDefaultRestoreConfigName() {
        return String.format(BackupConstants.configNameFormat, name, AgentType.RESTORE.getValue());
    }

    /**
     * Offline agents raise alarms only while the service is in a settled state, not while it is
     * being installed, upgraded or reconfigured.
     */
    public boolean needToDetectAlarm() {
        return agentServiceStatus == AgentServiceStatus.RUNNING || agentServiceStatus == AgentServiceStatus.ABNORMAL;
    }

    /**
     * True when the request names a log clean threshold different from the current one.
     */
    public boolean needToUpdateLogCleanPercentageThreshold(BackupRestoreAgentServiceConfigParam param) {
        return param.getLogCleanPercentageThreshold() != null
            && !Objects.equals(param.getLogCleanPercentageThreshold(), logCleanPercentageThreshold);
    }

    /**
     * True when the service has a storage and the request carries storage settings whose storage
     * info or alarm threshold differs from it.
     */
    public boolean needToUpdateStorageInfo(BackupRestoreAgentServiceConfigParam param) {
        ObBackupStorageParam storageParam = param.getObBackupStorageParam();
        if (obBackupStorageConfig == null || storageParam == null) {
            return false;
        }
        return !Objects.equals(storageParam.getObBackupStorageBaseInfo(),
            obBackupStorageConfig.getObBackupStorageBaseInfo())
            || !Objects.equals(storageParam.getAlarmStoragePercentageThreshold(),
                obBackupStorageConfig.getAlarmStoragePercentageThreshold());
    }
}
