/*
 * Gathers the cluster, tenant, host, license and standby lookups that backup code needs into one
 * place. Each of these is a thin pass-through to the cluster and tenant DAO managers and services.
 * A few add their own logic: permission filtering through BackupAuthorizationHelper,
 * host-to-cluster resolution in two steps, license expiry handling, and detection of standby
 * tenants fed by log backup. The class holds no state beyond its injected collaborators.
 */
package com.veldevel.ocp.backup.internal;

import com.veldevel.ocp.backup.internal.helper.BackupAuthorizationHelper;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.TenantTdeService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantTdeInfo;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class BackupOcpMetaDaoManager {
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private HostServiceManager hostServiceManager;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TenantTdeService tenantTdeService;

    @Autowired
    private BackupAuthorizationHelper backupAuthorizationHelper;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    @Autowired
    private McObTenantOperationAdapter mcObTenantOperationAdapter;

    public ObClusterEntity getClusterByClusterId(Long clusterId) {
        return clusterDaoManager.nullSafeGetCluster(clusterId);
    }

    /**
     * Starts from every cluster overview and keeps those the authorization helper grants under the
     * CLUSTER:READ permission, matching each overview by its id.
     */
    public List<ObClusterOverview> getClusterOverviewListWithAuth() {
        return backupAuthorizationHelper.getAccessibleResources(
                "CLUSTER:READ",
                clusterDaoManager.allClusterOverviews(),
                ObClusterOverview::getId);
    }

    /**
     * Same filtering as for clusters, applied to the tenants of one cluster under TENANT:READ and
     * matched by tenant id.
     */
    public List<ObTenantEntity> getTenantListWithAuth(Long clusterId) {
        return backupAuthorizationHelper.getAccessibleResources(
                "TENANT:READ",
                tenantDaoManager.listTenant(clusterId),
                ObTenantEntity::getId);
    }

    /**
     * Builds on the permission-filtered list, so the result holds only readable clusters whose
     * type is PRIMARY.
     */
    public List<ObClusterOverview> getPrimaryClusterOverviewListWithAuth() {
        return getClusterOverviewListWithAuth().stream()
                .filter(cluster -> cluster.getType() == ObClusterType.PRIMARY).collect(Collectors.toList());
    }

    public ObClusterEntity getPrimaryClusterByName(String clusterName) {
        return clusterDaoManager.getPrimaryCluster(clusterName);
    }

    public boolean isClusterExist(Long clusterId) {
        return clusterDaoManager.isClusterExist(clusterId);
    }

    public boolean isPrimaryCluster(Long clusterId) {
        return clusterDaoManager.nullSafeGetCluster(clusterId).getType() == ObClusterType.PRIMARY;
    }

    /**
     * Looks a cluster up by name alone, whereas isPhysicalClusterExist below also requires the OB
     * cluster id to match.
     */
    public boolean isLogicalClusterExist(String clusterName) {
        return clusterDaoManager.isClusterExist(clusterName);
    }

    public boolean isPhysicalClusterExist(String clusterName, Long obClusterId) {
        return clusterDaoManager.isClusterExist(clusterName, obClusterId);
    }

    public boolean isClusterExist(String clusterName, ObClusterType type) {
        return clusterDaoManager.isClusterExist(clusterName, type);
    }

    /**
     * The DAO takes name first and id second, the reverse of this method's parameter order.
     */
    public Optional<ObClusterEntity> getClusterByObClusterIdAndName(Long obClusterId, String clusterName) {
        return clusterDaoManager.getByNameAndObClusterId(clusterName, obClusterId);
    }

    public ObTenantEntity getTenantByClusterIdAndTenantName(Long clusterId, String tenantName) {
        return tenantDaoManager.nullSafeGetTenant(clusterId, tenantName);
    }

    public Optional<ObTenantEntity> getTenantOptionalByClusterIdAndTenantName(Long clusterId, String tenantName) {
        return tenantDaoManager.getTenant(clusterId, tenantName);
    }

    public ObTenantEntity getTenantByTenantId(Long tenantId) {
        return tenantDaoManager.nullSafeGetTenant(tenantId);
    }

    public List<ObTenantEntity> getTenantListByClusterId(Long clusterId) {
        return tenantDaoManager.listTenant(clusterId);
    }

    public boolean isTenantExist(Long clusterId, String tenantName) {
        return tenantDaoManager.isTenantExist(clusterId, tenantName);
    }

    /**
     * Resolves the primary cluster with this name first, then looks up the tenant by its OB tenant
     * id inside that cluster's metadata id.
     */
    public ObTenantEntity getTenantByClusterNameAndObTenantId(String clusterName, Long obTenantId) {
        ObClusterEntity primaryCluster = clusterDaoManager.getPrimaryCluster(clusterName);
        return tenantDaoManager.nullSafeGetTenant(primaryCluster.getId(), obTenantId);
    }

    public Optional<ObTenantEntity> getTenantOptional(Long clusterId, Long obTenantId) {
        return tenantDaoManager.getTenant(clusterId, obTenantId);
    }

    public List<Tenant> listAllTenants() {
        return tenantService.listAllTenant();
    }

    public List<Tenant> listTenantByClusterId(Long clusterId) {
        return tenantService.listTenantByClusterId(clusterId);
    }

    /**
     * Requests a single unpaged page with a null second filter argument and returns that page's
     * whole content.
     */
    public List<TenantTdeInfo> listTenantTdeInfo(Long clusterId) {
        return tenantTdeService.listTenantTdeInfos(clusterId, null, Pageable.unpaged()).getContent();
    }

    public ObClusterEntity getClusterWithPrimaryStandbyCheck(String clusterName, Long clusterId) {
        ObClusterEntity clusterEntity = clusterDaoManager.getPrimaryCluster(clusterId);
        // The loaded entity's type is checked against PRIMARY; ExceptionUtils.unExpected receives
        // that condition, the BACKUP_STAND_BY_CLUSTER_NOT_SUPPORTED code, the caller's name and
        // id, and the id of the entity actually loaded.
        ExceptionUtils.unExpected(
                clusterEntity.getType() == ObClusterType.PRIMARY,
                ErrorCodes.BACKUP_STAND_BY_CLUSTER_NOT_SUPPORTED,
                clusterName,
                clusterId,
                clusterEntity.getId());
        return clusterEntity;
    }

    public Optional<ClusterAttributes> getClusterAttributesFromHostId(Long hostId) {
        // Two steps: host id to host service name, then service name to cluster attributes; a host
        // with no service name yields empty without touching the cluster service.
        Optional<String> nameOptional = hostServiceManager.getHostServiceNameFromHostId(hostId);
        if (!nameOptional.isPresent()) {
            return Optional.empty();
        }
        return clusterService.getClusterAttributesFromHostServiceName(nameOptional.get());
    }

    public Optional<String> getObClusterVersionFromHostId(Long hostId) {
        // Same host-to-service-name resolution as above, ending in the cluster's version string
        // instead of its attributes.
        Optional<String> nameOptional = hostServiceManager.getHostServiceNameFromHostId(hostId);
        if (!nameOptional.isPresent()) {
            return Optional.empty();
        }
        return clusterService.getClusterVersionFromHostServiceName(nameOptional.get());
    }

    public ObLicenseInfoEntity getLatestLicense(Long clusterId) {
        return clusterDaoManager.getLatestLicense(clusterId);
    }

    /**
     * Returns no options when there is no license, when the license has no option list, or when
     * its expiry time has already passed. A null expiry counts as not expired. For example, an
     * expiry one hour ago gives an empty list, while a null expiry returns the stored options.
     */
    public List<ObLicenseOption> getLicenseOptions(Long clusterId) {
        ObLicenseInfoEntity latestLicense = getLatestLicense(clusterId);
        if (latestLicense == null || latestLicense.getOptions() == null) {
            return Collections.emptyList();
        }
        if (latestLicense.getExpiredTime() != null && latestLicense.getExpiredTime().isBefore(OffsetDateTime.now())) {
            return Collections.emptyList();
        }
        return latestLicense.getOptions();
    }

    public boolean isExistNonSysTenant(Long clusterId) {
        // True once any tenant is not the sys tenant; a cluster with no tenants, or only sys,
        // gives false.
        return tenantDaoManager.listTenant(clusterId).stream().anyMatch(t -> !t.isSys());
    }

    /**
     * Multi-cluster mode asks the MC adapter for standby tenants, otherwise the tenant DAO is
     * asked by tenant id. The list is typed List<?> because the element types of the two sources
     * differ. A null tenant, or a null or empty standby list, yields false.
     */
    public boolean existLogTransportStandbyTenant(Long tenantId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        if (tenant == null) {
            return false;
        }
        List<?> standbyTenants = ocpClusterProperty.isMultiClusterModeEnabled()
                ? mcObTenantOperationAdapter.listStandbyTenants(tenant)
                : tenantDaoManager.listStandbyTenants(tenant.getId());
        if (CollectionUtils.isEmpty(standbyTenants)) {
            return false;
        }
        return standbyTenants.stream().anyMatch(this::isLogTransportStandbyTenant);
    }

    /**
     * Reads the transport mode from an McObTenant when the element is one and from an
     * ObTenantEntity otherwise. Comparing with the constant first makes a null mode count as not
     * LOG_BACKUP.
     */
    private boolean isLogTransportStandbyTenant(Object standbyTenant) {
        LogTransportMode mode = standbyTenant instanceof McObTenant
                ? ((McObTenant) standbyTenant).getLogTransportMode()
                : ((ObTenantEntity) standbyTenant).getLogTransportMode();
        return LogTransportMode.LOG_BACKUP.equals(mode);
    }
}
