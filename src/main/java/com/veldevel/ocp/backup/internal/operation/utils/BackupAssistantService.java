/*
 * Resolves which hosts of a cluster fall inside a user-defined backup range, and which tenants a
 * backup strategy change affects. Host resolution turns the storage info's range entries into
 * zone, IDC and region name lists on a HostInRangeParam. It then matches those lists against the
 * servers the cluster service lists for each zone. The tenant lookup fetches its beans from the
 * application context at call time instead of holding injected fields.
 */
package com.veldevel.ocp.backup.internal.operation.utils;

import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.backup.internal.operation.model.HostInRangeParam;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.CustomBackupRangeInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BackupAssistantService {

    @Autowired
    private ClusterService clusterService;

    /**
     * An empty or missing range list returns an empty list before any cluster lookup is made.
     */
    public List<Long> getHostIdsInRange(Long clusterId, ObBackupStorageBaseInfo storageBaseInfo) {
        List<CustomBackupRangeInfo> customBackupRangeList = storageBaseInfo.getCustomBackupRangeList();
        if (CollectionUtils.isEmpty(customBackupRangeList)) {
            return Collections.emptyList();
        }
        HostInRangeParam param = HostInRangeParam.of(clusterId);
        appendRangeInfo(param, customBackupRangeList);
        return getHostIdsInRange(param);
    }
    /**
     * Validates the param, then walks the servers of every zone that has any. A server is kept
     * when its zone, IDC or region name is in the matching list, so the three lists widen the
     * match rather than narrow it. Host ids are deduplicated, so a host that appears under several
     * servers is listed once.
     */
    public List<Long> getHostIdsInRange(HostInRangeParam param) {
        param.validate();
        List<Zone> zones = clusterService.listZone(param.getClusterId());
        return zones.stream().filter(zone -> CollectionUtils.isNotEmpty(zone.getServers()))
                .flatMap(zone -> zone.getServers().stream())
                .filter(server -> exist(param.getZoneList(), server.getZoneName()) ||
                        exist(param.getIdcList(), server.getIdcName()) ||
                        exist(param.getRegionList(), server.getRegionName()))
                .map(Server::getHostId).distinct().collect(Collectors.toList());
    }
    /**
     * Adds each range's split names to the list for its node type, changing the given param's
     * lists in place. Node types other than ZONE, IDC and REGION are ignored.
     */
    private void appendRangeInfo(HostInRangeParam param, List<CustomBackupRangeInfo> customBackupRangeList) {
        customBackupRangeList.forEach(range -> {
            List<String> finalNodeList = splitNodeList(range.getNodeList());
            switch (range.getNodeType()) {
                case ZONE:
                    param.getZoneList().addAll(finalNodeList);
                    break;
                case IDC:
                    param.getIdcList().addAll(finalNodeList);
                    break;
                case REGION:
                    param.getRegionList().addAll(finalNodeList);
                    break;
                default:
                    break;
            }
        });
    }
    /**
     * Each entry may hold several comma-separated names, so ["z1,z2", "z3"] yields z1, z2, z3.
     * Names are not trimmed, so "z1, z2" yields " z2" with its leading space.
     */
    private List<String> splitNodeList(List<String> nodeList) {
        if (CollectionUtils.isEmpty(nodeList)) {
            return Collections.emptyList();
        }
        return nodeList.stream().flatMap(node -> Arrays.stream(node.split(",")))
                .collect(Collectors.toList());
    }

    /**
     * An empty or null list matches nothing, which is how an unused dimension drops out of the OR
     * in the server filter.
     */
    private boolean exist(List<String> nodeList, String node) {
        if (CollectionUtils.isEmpty(nodeList)) {
            return false;
        }
        return nodeList.contains(node);
    }

    /**
     * For a cluster-dimension object, returns the cluster's tenants that have no strategy of their
     * own. For any other dimension, returns a one-element list holding the object's tenant.
     */
    public List<ObTenantEntity> getBackupStrategyModifyAffectedTenantList(
            ObBackupObject obBackupObject) {
        List<ObTenantEntity> tenants;
        // When updating cluster backup strategy, get the effected tenant set which is regarded as
        // the tenant that will be in no-set state
        if (obBackupObject.getBackupDimension() == BackupDimension.CLUSTER) {
            PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory = BeanUtils
                    .getBean(PhysicalBackupOpsServiceFactory.class);
            tenants = physicalBackupOpsServiceFactory.getNoSetStrategyTenantList(
                    obBackupObject.getClusterId());
        } else {
            // Tenant dimension: the single tenant is looked up by its id.
            BackupOcpMetaDaoManager metaDaoManager = BeanUtils.getBean(BackupOcpMetaDaoManager.class);
            ObTenantEntity tenant = metaDaoManager.getTenantByTenantId(obBackupObject.getTenantId());
            tenants = Collections.singletonList(tenant);
        }
        return tenants;
    }
}
