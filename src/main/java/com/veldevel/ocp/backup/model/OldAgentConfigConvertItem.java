package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.entity.OcpBackupRestoreMachineEntity;
import com.veldevel.ocp.backup.entity.OcpBackupRestoreServiceEntity;
import com.veldevel.ocp.backup.enums.AgentServiceStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.model.dto.BackupHostInfo;
import com.veldevel.ocp.backup.model.dto.ConfigIdAndTypeInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageConfig;
import com.veldevel.ocp.backup.model.dto.OcpBackupStorage;
import com.veldevel.ocp.backup.utils.BackupCryptoUtils;
import com.veldevel.ocp.common.json.JsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Validate;

/**
 * A group of hosts whose old-style agents (one machine row per agent) are converted into one agent
 * service: the agents' types and configs, their package version and the hosts. Hosts whose agents
 * have the same types, configs and versions form one group.
 */
@Data
@NoArgsConstructor
public class OldAgentConfigConvertItem {

    private List<Long> hostIdList;

    /**
     * The service type: BACKUP_RESTORE when the host runs both a backup and a restore agent.
     */
    private AgentType agentType;

    /**
     * The agents of a host with their old config names, ordered by agent type.
     */
    private List<AgentTypeAndConfigNamePair> typeAndOldConfigNamePairList;

    /**
     * The config holding the backup storage: the backup agent's config, or the only agent's.
     */
    private String configName;

    private String version;

    private String rpmVersion;

    /**
     * The name of the new service, taken from the config name.
     */
    private String serviceName;

    /**
     * The agents one host runs, from its machine rows.
     */
    public OldAgentConfigConvertItem(Long hostId, List<OcpBackupRestoreMachineEntity> machines) {
        Validate.notEmpty(machines, "no machine of host %s", hostId);
        this.hostIdList = new ArrayList<>();
        this.hostIdList.add(hostId);
        this.typeAndOldConfigNamePairList = machines.stream()
                .map(machine -> new AgentTypeAndConfigNamePair(AgentType.fromValue(machine.getType()),
                        machine.getConfigName()))
                .sorted(Comparator.comparing(AgentTypeAndConfigNamePair::getAgentType,
                        Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        Set<AgentType> types = typeAndOldConfigNamePairList.stream()
                .map(AgentTypeAndConfigNamePair::getAgentType)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        this.agentType = types.size() == 1 ? types.iterator().next() : AgentType.BACKUP_RESTORE;
        this.configName = typeAndOldConfigNamePairList.stream()
                .filter(pair -> pair.getAgentType() == AgentType.BACKUP)
                .findFirst()
                .orElse(typeAndOldConfigNamePairList.get(0))
                .getConfigName();
        this.version = machines.get(0).getVersion();
        this.rpmVersion = machines.get(0).getRpmVersion();
        this.serviceName = configName;
    }

    /**
     * Whether the other group's hosts run the same agents with the same configs and versions, so
     * they can join this group.
     */
    public boolean match(OldAgentConfigConvertItem other) {
        return agentType == other.getAgentType()
                && Objects.equals(typeAndOldConfigNamePairList, other.getTypeAndOldConfigNamePairList())
                && Objects.equals(version, other.getVersion())
                && Objects.equals(rpmVersion, other.getRpmVersion());
    }

    /**
     * Takes the other group's hosts into this group.
     */
    public void merge(OldAgentConfigConvertItem other) {
        other.getHostIdList().stream()
                .filter(hostId -> !hostIdList.contains(hostId))
                .forEach(hostIdList::add);
    }

    /**
     * The service row of this group, RUNNING, with its storage (encrypted, may be null), configs
     * and hosts.
     */
    public OcpBackupRestoreServiceEntity toOcpBackupRestoreServiceEntity(OcpBackupStorage backupStorage,
            List<ConfigIdAndTypeInfo> configIdAndTypeInfoList, List<BackupHostInfo> backupHostInfoList) {
        OcpBackupRestoreServiceEntity entity = new OcpBackupRestoreServiceEntity();
        entity.setName(serviceName);
        entity.setType(agentType.getValue());
        entity.setRpmVersion(rpmVersion);
        entity.setVersion(version);
        entity.setStatus(AgentServiceStatus.RUNNING.getValue());
        if (backupStorage != null) {
            entity.setStorageConfigJson(
                    JsonUtils.unsafeToJson(BackupCryptoUtils.encrypt(new ObBackupStorageConfig(backupStorage))));
        }
        entity.setConfigIdAndTypeJsonArray(JsonUtils.toJson(configIdAndTypeInfoList));
        entity.setHostInfoJsonArray(JsonUtils.toJson(backupHostInfoList));
        return entity;
    }
}
