package com.veldevel.ocp.backup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.enums.BackupServiceType;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.backup.model.dto.UnifiedBackupHostInfo;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.model.host.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
/**
 * A backup storage reached through managed hosts rather than from this server: the storage's
 * connection plus the hosts that can read it, each with the backup services it runs (OB cluster,
 * backup agent) and the OB version of its cluster. NFS storage is read on the hosts; object
 * storage is read with the hosts' tools.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RemoteBackupStorageConnectInfo extends BackupStorageConnectInfo {

    private static final String ADDRESSING_MODEL_CONFIG = "addressing_model";

    private List<UnifiedBackupHostInfo> hostList = new ArrayList<>();

    /**
     * The object storage addressing model from the storage's advanced settings, or null.
     */
    private String addressingModel;

    /**
     * Storage of a logical backup, read through the hosts of backup agents.
     */
    public static RemoteBackupStorageConnectInfo logical(ObBackupStorageBaseInfo storage, List<Long> hostIdList) {
        return of(storage, hostsOf(hostIdList, Collections.emptyList(), null));
    }

    /**
     * Storage of a physical backup, read through the hosts of the cluster, whose OB version is
     * given (null when unknown).
     */
    public static RemoteBackupStorageConnectInfo physical(ObBackupStorageBaseInfo storage, List<Long> hostIdList,
            String obVersion) {
        return of(storage, hostsOf(Collections.emptyList(), hostIdList, obVersion));
    }

    /**
     * Storage holding logical and physical backups, read through both the backup agent hosts and
     * the cluster's hosts.
     */
    public static RemoteBackupStorageConnectInfo mixed(ObBackupStorageBaseInfo storage,
            List<Long> backupServiceHostIdList, List<Long> clusterHostIdList, String obVersion) {
        return of(storage, hostsOf(backupServiceHostIdList, clusterHostIdList, obVersion));
    }

    /**
     * Storage of a physical backup, read through hosts that each carry their own OB version.
     */
    public static RemoteBackupStorageConnectInfo physicalWithObVersion(ObBackupStorageBaseInfo storage,
            List<UnifiedBackupHostInfo> hostList) {
        return of(storage, hostList);
    }

    /**
     * Storage holding logical and physical backups, read through the given hosts.
     */
    public static RemoteBackupStorageConnectInfo mixed(ObBackupStorageBaseInfo storage,
            List<UnifiedBackupHostInfo> hostList) {
        return of(storage, hostList);
    }

    /**
     * The backup services the host runs: an OB cluster, a backup or restore agent, both or none.
     */
    public static Set<BackupServiceType> backupServiceTypesOfHost(Host host) {
        Set<BackupServiceType> types = EnumSet.noneOf(BackupServiceType.class);
        if (host == null || CollectionUtils.isEmpty(host.getServices())) {
            return types;
        }
        host.getServices().forEach(service -> {
            HostServiceType type = service.getType();
            if (type == HostServiceType.OB_CLUSTER) {
                types.add(BackupServiceType.OB_CLUSTER);
            } else if (type == HostServiceType.BACKUP_AGENT || type == HostServiceType.RESTORE_AGENT
                    || type == HostServiceType.BACKUP_RESTORE_AGENT) {
                types.add(BackupServiceType.BACKUP_RESTORE_SERVICE);
            }
        });
        return types;
    }

    /**
     * The ids of the hosts, in order.
     */
    @JsonIgnore
    public List<Long> getHostIdList() {
        if (hostList == null) {
            return new ArrayList<>();
        }
        return hostList.stream().map(UnifiedBackupHostInfo::getHostId).collect(Collectors.toList());
    }

    private static RemoteBackupStorageConnectInfo of(ObBackupStorageBaseInfo storage,
            List<UnifiedBackupHostInfo> hostList) {
        RemoteBackupStorageConnectInfo info = new RemoteBackupStorageConnectInfo();
        info.setStorageType(storage.getBackupStorageType());
        info.setUri(storage.getCompleteStorageUrl());
        ObjectStorageAccessKey accessKey = storage.getObjectStorageAccessKey();
        if (!storage.isNfs() && accessKey != null) {
            info.setEndpoint(accessKey.getEndpoint());
            info.setAccessKeyId(accessKey.getAccessKeyId());
            info.setAccessKeySecret(accessKey.getAccessKeySecret());
            info.setAppId(accessKey.getAppId());
            info.setRegion(accessKey.getRegion());
        }
        if (storage.getAdvancedConfigList() != null) {
            info.setAddressingModel(storage.getAdvancedConfigList().stream()
                    .filter(config -> ADDRESSING_MODEL_CONFIG.equals(config.getName()))
                    .findFirst()
                    .map(config -> CollectionUtils.isNotEmpty(config.getValues()) ? config.getValues().get(0) : null)
                    .orElse(null));
        }
        info.setHostList(hostList == null ? new ArrayList<>() : new ArrayList<>(hostList));
        return info;
    }

    /**
     * One entry per host, in order: backup agent hosts first, then cluster hosts; a host in both
     * lists runs both services and has the cluster's version.
     */
    private static List<UnifiedBackupHostInfo> hostsOf(List<Long> backupServiceHostIdList,
            List<Long> clusterHostIdList, String obVersion) {
        Map<Long, Set<BackupServiceType>> typesOfHost = new LinkedHashMap<>();
        if (backupServiceHostIdList != null) {
            backupServiceHostIdList.forEach(hostId -> typesOfHost
                    .computeIfAbsent(hostId, id -> EnumSet.noneOf(BackupServiceType.class))
                    .add(BackupServiceType.BACKUP_RESTORE_SERVICE));
        }
        if (clusterHostIdList != null) {
            clusterHostIdList.forEach(hostId -> typesOfHost
                    .computeIfAbsent(hostId, id -> EnumSet.noneOf(BackupServiceType.class))
                    .add(BackupServiceType.OB_CLUSTER));
        }
        return typesOfHost.entrySet().stream()
                .map(entry -> new UnifiedBackupHostInfo(entry.getKey(), entry.getValue(),
                        entry.getValue().contains(BackupServiceType.OB_CLUSTER) ? obVersion : null))
                .collect(Collectors.toList());
    }
}
