/*
 * Converts metadb tenant entities from TenantDaoManager into Tenant models through the single
 * static mapper toTenant. The zone lookup joins two sources: the cluster's live resource pools,
 * read through a system operator, and the zones that ClusterDaoManager knows for that cluster.
 * Both lookups by tenant id fail through nullSafeGetTenant when the id is unknown.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.resource.model.ObResourcePool;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The tenants of the managed clusters as models, with their clusters, and the zones a tenant has units
 * in.
 */
@Service
public class TenantService {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    /**
     * Spans every cluster, in the id order of the DAO.
     */
    public List<Tenant> listAllTenant() {
        return tenantDaoManager.listAllTenant().stream().map(TenantService::toTenant).collect(Collectors.toList());
    }

    /**
     * The DAO rejects a null clusterId.
     */
    public List<Tenant> listTenantByClusterId(Long clusterId) {
        return tenantDaoManager.listTenant(clusterId).stream().map(TenantService::toTenant)
                .collect(Collectors.toList());
    }

    /**
     * @throws com.veldevel.ocp.core.exception.UnexpectedException when the cluster has no tenant of the name
     */
    public Tenant getTenant(Long clusterId, String tenantName) {
        return toTenant(tenantDaoManager.nullSafeGetTenant(clusterId, tenantName));
    }

    /**
     * The zones of the tenant's cluster that hold the tenant's resource pools, as the cluster reports them.
     */
    public List<Zone> listZoneByTenantId(Long tenantId) {
        // Fails when the tenant id has no row.
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        // Lists all pools of the cluster; the tenant's pools are filtered out of them below.
        List<ObResourcePool> pools = systemObOperatorFactory.createResourceOperator(tenant.getClusterId())
                .listResourcePool();
        // A tenant with no obTenantId matches no pool and gets an empty result. Pools without a
        // zone list are skipped. The set merges zones named by several pools into one entry.
        Set<String> zoneNames = pools.stream()
                .filter(pool -> tenant.getObTenantId() != null
                        && Objects.equals(tenant.getObTenantId(), pool.getTenantId()))
                .filter(pool -> pool.getZoneList() != null)
                .flatMap(pool -> pool.getZoneList().stream())
                .collect(Collectors.toSet());
        // The order and the zone objects come from ClusterDaoManager. A zone named by a pool but
        // unknown there is dropped; for example, pools in z1 and z3 with known zones z1 and z2
        // give just z1.
        return clusterDaoManager.listZones(tenant.getClusterId()).stream()
                .filter(zone -> zoneNames.contains(zone.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Cluster fields stay null when the tenant's cluster row is gone. The role is the name of the
     * cluster's type, and it is null when that type is unset.
     */
    private static Tenant toTenant(ObTenantEntity entity) {
        ObClusterEntity cluster = entity.getObCluster();
        return Tenant.builder()
                .id(entity.getId())
                .obTenantId(entity.getObTenantId())
                .name(entity.getName())
                .mode(entity.getMode())
                .status(entity.getStatus())
                .clusterId(entity.getClusterId())
                .role(cluster == null || cluster.getType() == null ? null : cluster.getType().name())
                .obClusterId(cluster == null ? null : cluster.getObClusterId())
                .clusterName(cluster == null ? null : cluster.getName())
                .obVersion(cluster == null ? null : cluster.getObVersion())
                .build();
    }
}
