/*
 * Builds connect info that tells how to reach a backup storage and which hosts should reach it,
 * for a cluster, a strategy, a storage under test or an offline-restore request. A getter is
 * picked by the strategy's mode, or by the cluster's backup ability when there is no strategy.
 * Physical hosts are the cluster's OB_CLUSTER hosts, cut down to any custom backup range. Logical
 * hosts belong to the named backup agent service, and the mixed mode combines both lists. The
 * getters are inner (non-static) classes, so they use this bean's injected services and state.
 */
package com.veldevel.ocp.backup.internal.storage;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.agent.BackupRestoreAgentService;
import com.veldevel.ocp.backup.internal.operation.utils.BackupAssistantService;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.utils.BackupAbilityUtils;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.dto.BackupHost;
import com.veldevel.ocp.backup.model.dto.BackupRestoreAgentServiceInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.UnifiedBackupHostInfo;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BackupStorageConnectManager {
    @Autowired
    private BackupAbilityUtils backupAbilityUtils;
    @Autowired
    private HostService hostService;
    @Autowired
    private BackupRestoreAgentService backupRestoreService;
    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;
    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;
    @Autowired
    private BackupAssistantService backupAssistantService;

    /**
     * Picked for strategies that are physical but were logical: the connect info carries both the
     * agent service hosts and the cluster hosts.
     */
    public class MixedBackupStorageInfoGetter implements BackupStorageInfoGetter {

        @Override
        public List<Long> getBackupHostIdList(Long clusterId, OcpBackupStrategy strategy) {
            // Only the cluster hosts, range-filtered as in the physical getter, count as backup
            // hosts here; agent hosts appear only inside the connect info.
            return new PhysicalBackupStorageInfoGetter().getBackupHostIdList(clusterId, strategy);
        }

        @Override
        public BackupStorageConnectInfo getBackupConnectInfo(Long clusterId, OcpBackupStrategy strategy) {
            // The storage in the connect info comes from the backup service storage config, while
            // the host filtering inside the physical getter uses
            // strategy.getObBackupStorageBaseInfo().
            ObBackupStorageBaseInfo backupStorage =
                    strategy.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo();
            List<Long> backupServiceHostIdList =
                    new LogicalBackupStorageInfoGetter().getBackupHostIdList(clusterId, strategy);
            List<Long> clusterHostIdList = new PhysicalBackupStorageInfoGetter().getBackupHostIdList(clusterId,
                    strategy);
            ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
            return RemoteBackupStorageConnectInfo.mixed(backupStorage, backupServiceHostIdList, clusterHostIdList,
                    cluster.getObVersion());
        }
    }

    public class PhysicalBackupStorageInfoGetter implements BackupStorageInfoGetter {

        @Override
        public List<Long> getBackupHostIdList(Long clusterId, OcpBackupStrategy strategy) {
            // Hosts are found by the cluster's host service name, then filtered by the strategy's
            // custom backup range, if one is set.
            ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
            List<Long> hosts = getHostIdListFromCluster(cluster);
            // A null strategy is accepted here because it is chosen for clusters without a
            // strategy; a null storage skips range filtering and keeps every cluster host.
            ObBackupStorageBaseInfo obBackupStorageBaseInfo =
                    strategy == null ? null : strategy.getObBackupStorageBaseInfo();
            return excludeNotInCustomBackupRange(clusterId, obBackupStorageBaseInfo, hosts);
        }

        @Override
        public BackupStorageConnectInfo getBackupConnectInfo(Long clusterId, OcpBackupStrategy strategy) {
            // Unlike getBackupHostIdList, this dereferences the strategy, so it needs a non-null
            // one.
            ObBackupStorageBaseInfo backupStorage =
                    strategy.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo();
            List<Long> hostIdList = getBackupHostIdList(clusterId, strategy);
            ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
            return RemoteBackupStorageConnectInfo.physical(backupStorage, hostIdList, cluster.getObVersion());
        }
    }

    public class LogicalBackupStorageInfoGetter implements BackupStorageInfoGetter {

        @Override
        public List<Long> getBackupHostIdList(Long clusterId, OcpBackupStrategy strategy) {
            // No strategy, a physical backup mode or a blank service name all yield an empty list,
            // so the mixed getter then reports no agent hosts.
            if (strategy == null) {
                return Collections.emptyList();
            }
            String serviceName = strategy.getServiceConfigName();
            if (strategy.getBackupMode().isPhysical() || StringUtils.isEmpty(serviceName)) {
                return Collections.emptyList();
            }

            // Host IDs come back in the order of the agent service's host list.
            BackupRestoreAgentServiceInfo backupAgentService =
                    backupRestoreService.getBackupServiceInfoByName(serviceName);
            return backupAgentService.getHostList()
                    .stream()
                    .map(BackupHost::getHostId)
                    .collect(Collectors.toList());
        }

        @Override
        public BackupStorageConnectInfo getBackupConnectInfo(Long clusterId, OcpBackupStrategy strategy) {
            // Returns null instead of throwing, so getBackupConnectInfo(Long) yields null for a
            // logical-ability cluster that has no strategy.
            if (strategy == null) {
                return null;
            }
            ObBackupStorageBaseInfo backupStorage =
                    strategy.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo();
            List<Long> hostIdList = getBackupHostIdList(clusterId, strategy);
            return RemoteBackupStorageConnectInfo.logical(backupStorage, hostIdList);
        }
    }

    /**
     * With no strategy, the cluster's backup ability decides: LOGICAL_BACKUP gives the logical
     * getter, and any other ability gives the physical one.
     */
    private BackupStorageInfoGetter getBackupStorageInfoGetter(Long clusterId, OcpBackupStrategy strategy) {
        if (strategy == null) {
            BackupAbility backupAbility = backupAbilityUtils.getBackupAbility(clusterId);
            log.info("backupAbility={}", backupAbility);
            if (backupAbility == BackupAbility.LOGICAL_BACKUP) {
                return new LogicalBackupStorageInfoGetter();
            } else {
                return new PhysicalBackupStorageInfoGetter();
            }
        } else {
            return getBackupStorageInfoGetter(strategy);
        }
    }

    public BackupStorageInfoGetter getBackupStorageInfoGetter(OcpBackupStrategy strategy) {
        log.info("isPhysical={}, isLogical={}, isPhysicalAndWasLogical={}",
                strategy.isPhysical(), strategy.isLogical(), strategy.isPhysicalAndWasLogical());
        // Checked before isPhysical so that such a strategy gets the mixed getter even if
        // isPhysical also holds; anything not physical falls through to the logical getter.
        if (strategy.isPhysicalAndWasLogical()) {
            return new MixedBackupStorageInfoGetter();
        } else if (strategy.isPhysical()) {
            return new PhysicalBackupStorageInfoGetter();
        } else {
            return new LogicalBackupStorageInfoGetter();
        }
    }

    private List<Long> getHostIdListFromCluster(ObClusterEntity cluster) {
        // The service name is derived from the cluster name and OB cluster id; the lookup runs
        // without an auth check.
        String hostServiceName = ClusterOperationUtils.buildHostServiceName(cluster.getName(),
                cluster.getObClusterId());
        List<Host> hostList = hostService.findByServiceTypeAndServiceNameNoAuth(
                HostServiceType.OB_CLUSTER, hostServiceName);
        return hostList.stream().map(Host::getId).collect(Collectors.toList());
    }

    public List<Host> getBackupHostList(Long clusterId) {
        // The strategy may be null for a cluster that has none, and the ability-based choice then
        // applies; each returned ID is resolved on its own through findHost.
        OcpBackupStrategy strategy = backupStrategyService.getClusterStrategy(clusterId);
        List<Long> hostIdList = getBackupStorageInfoGetter(clusterId, strategy)
                .getBackupHostIdList(clusterId, strategy);
        return hostIdList.stream().map(hostService::findHost).collect(Collectors.toList());
    }

    public List<UnifiedBackupHostInfo> getBackupHostInfoList(List<Long> hostIdList) {
        List<Host> hostList = hostService.findHosts(hostIdList);
        // The cluster version is null when the meta DB maps the host to no cluster.
        return hostList.stream().map(host -> new UnifiedBackupHostInfo(
                host.getId(), RemoteBackupStorageConnectInfo.backupServiceTypesOfHost(host),
                backupOcpMetaDaoManager.getObClusterVersionFromHostId(host.getId()).orElse(null)
        )).collect(Collectors.toList());
    }

    public BackupStorageConnectInfo getBackupConnectInfo(Long clusterId) {
        // Loads the cluster's saved strategy, which may be null, and builds connect info from its
        // saved storage.
        OcpBackupStrategy backupStrategy = backupStrategyService.getClusterStrategy(clusterId);
        return getBackupStorageInfoGetter(clusterId, backupStrategy).getBackupConnectInfo(clusterId, backupStrategy);
    }

    public BackupStorageConnectInfo getBackupConnectInfo(String clusterName) {
        // Resolves the primary cluster of that name, then follows the cluster-id path.
        ObClusterEntity cluster = backupOcpMetaDaoManager.getPrimaryClusterByName(clusterName);
        return getBackupConnectInfo(cluster.getId());
    }

    public BackupStorageConnectInfo getBackupConnectInfo(OcpBackupStrategy strategy) {
        // Uses the strategy's own cluster id, so the strategy must not be null.
        return getBackupStorageInfoGetter(strategy).getBackupConnectInfo(strategy.getClusterId(), strategy);
    }

    /**
     * Builds connect info for the given storage instead of the storage saved in the strategy.
     * Requires strategy not null.
     *
     * @param strategy strategy
     * @param storage the storage to test connect
     */
    public BackupStorageConnectInfo getBackupConnectInfo(OcpBackupStrategy strategy, ObBackupStorageBaseInfo storage) {
        Long clusterId = strategy.getClusterId();
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        // Mirrors the getter choice but uses the supplied storage; in the mixed branch the cluster
        // hosts are still range-filtered by the strategy's saved storage, while in the physical
        // branch the supplied storage's range applies.
        if (strategy.isPhysicalAndWasLogical()) {
            List<Long> backupServiceHostIdList =
                new LogicalBackupStorageInfoGetter().getBackupHostIdList(clusterId, strategy);
            List<Long> clusterHostIdList = new PhysicalBackupStorageInfoGetter().getBackupHostIdList(clusterId,
                strategy);
            return RemoteBackupStorageConnectInfo.mixed(storage, backupServiceHostIdList, clusterHostIdList,
                cluster.getObVersion());
        } else if (strategy.isPhysical()) {
            List<Long> hostIdList = getHostIdListFromCluster(cluster);
            hostIdList = excludeNotInCustomBackupRange(clusterId, storage, hostIdList);
            return RemoteBackupStorageConnectInfo.physical(storage, hostIdList, cluster.getObVersion());
        } else {
            List<Long> hostIdList = new LogicalBackupStorageInfoGetter().getBackupHostIdList(clusterId, strategy);
            return RemoteBackupStorageConnectInfo.logical(storage, hostIdList);
        }
    }

    public BackupStorageConnectInfo getBackupConnectInfo(ObBackupStorageBaseInfo storage) {
        // NFS needs only the complete URL; other types are built as object storage, so
        // getObjectStorageAccessKey() must be non-null there.
        if (storage.isNfs()) {
            return BackupStorageConnectInfo.nfs(storage.getCompleteStorageUrl());
        } else {
            return BackupStorageConnectInfo.builder()
                    .storageType(storage.getBackupStorageType())
                    .uri(storage.getCompleteStorageUrl())
                    .endpoint(storage.getObjectStorageAccessKey().getEndpoint())
                    .accessKeyId(storage.getObjectStorageAccessKey().getAccessKeyId())
                    .accessKeySecret(storage.getObjectStorageAccessKey().getAccessKeySecret())
                    .appId(storage.getObjectStorageAccessKey().getAppId())
                    .supportCname(propertyManager.isSupportCname())
                    .build();
        }
    }

    public RemoteBackupStorageConnectInfo getRemotePhysicalBackupConnectInfo(
            List<Long> hostIdList, ObBackupStorageBaseInfo storage) {
        // The caller supplies the hosts directly, so no cluster version is attached.
        return RemoteBackupStorageConnectInfo.physical(storage, hostIdList, null);
    }

    public RemoteBackupStorageConnectInfo getRemotePhysicalBackupConnectInfo(
            Long clusterId, ObBackupStorageBaseInfo storage) {
        // Same host selection as the physical branch of getBackupConnectInfo(strategy, storage),
        // but no strategy is needed.
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        List<Long> hostIdList = getHostIdListFromCluster(cluster);
        hostIdList = excludeNotInCustomBackupRange(clusterId, storage, hostIdList);
        return RemoteBackupStorageConnectInfo.physical(storage, hostIdList, cluster.getObVersion());
    }

    public RemoteBackupStorageConnectInfo getRemotePhysicalWithObVersionBackupConnectInfo(
            List<Long> hostIdList, ObBackupStorageBaseInfo backupStorage) {
        // Each host carries its own OB version, so hosts from different clusters, or from none,
        // can be listed together.
        List<UnifiedBackupHostInfo> unifiedBackupHostInfos = getBackupHostInfoList(hostIdList);
        return RemoteBackupStorageConnectInfo.physicalWithObVersion(backupStorage, unifiedBackupHostInfos);
    }

    public RemoteBackupStorageConnectInfo getRemoteBackupConnectInfo(RestoreOfflineTenantRequiredParam param) {
        String clusterName = param.getBackupClusterName();
        List<Long> hostIdList = param.getHostIdList();
        // An explicit host list takes priority over the cluster name; logical mode uses the hosts
        // as given, and otherwise per-host versions are looked up.
        if (CollectionUtils.isNotEmpty(hostIdList)) {
            if (param.getBackupMode().isLogical()) {
                return RemoteBackupStorageConnectInfo.logical(param.getObBackupStorageBaseInfo(), hostIdList);
            }
            return getRemotePhysicalWithObVersionBackupConnectInfo(hostIdList, param.getObBackupStorageBaseInfo());
        } else if (StringUtils.isNotEmpty(clusterName)) {
            // The cast relies on the getters' results coming from RemoteBackupStorageConnectInfo
            // factory methods.
            return (RemoteBackupStorageConnectInfo) getBackupConnectInfo(clusterName);
        } else {
            // Neither hosts nor a cluster name were given, so the request cannot say where to
            // connect from.
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_PARAMETER_INVALID);
        }
    }

    public RemoteBackupStorageConnectInfo getRemoteMixedBackupConnectInfo(
            List<Long> hostIdList, ObBackupStorageBaseInfo backupStorage) {
        List<UnifiedBackupHostInfo> unifiedBackupHostInfos = getBackupHostInfoList(hostIdList);
        // Like the physical variant with versions, but built as mixed connect info from the
        // per-host details.
        return RemoteBackupStorageConnectInfo.mixed(backupStorage, unifiedBackupHostInfos);
    }

    public List<Long> excludeNotInCustomBackupRange(Long clusterId,
            ObBackupStorageBaseInfo storageBaseInfo, List<Long> hostIds) {
        // An empty or null input gives a new empty list.
        if (CollectionUtils.isEmpty(hostIds)) {
            return Collections.emptyList();
        }
        // no custom backup range configured: all hosts are kept
        if (storageBaseInfo == null || CollectionUtils.isEmpty(storageBaseInfo.getCustomBackupRangeList())) {
            // Without a range, the caller's own list is returned as is, not a filtered copy.
            return hostIds;
        }
        // The result keeps the input order and keeps only hosts in range: hosts [1, 2, 3] with
        // in-range [3, 1] give [1, 3].
        List<Long> hostIdsInRange = backupAssistantService.getHostIdsInRange(clusterId, storageBaseInfo);
        return hostIds.stream()
                .filter(hostIdsInRange::contains)
                .collect(Collectors.toList());
    }
}
