/*
 * One paged listing joins metadb tenants from TenantDaoManager with the cluster-wide tde_method
 * parameter, which is read through a system parameter operator. The cluster's version, from
 * ClusterDaoManager, decides whether the parameter is read at all. Each tenant's value is looked
 * up by its obTenantId and turned into a true or false flag. Paging is done in memory on the full
 * filtered list.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.model.TenantTdeInfo;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Whether the tenants of a cluster encrypt their data: a tenant does when its tde_method parameter is set
 * to anything but "none". Clusters before 4.0 have no such encryption.
 */
@Service
public class TenantTdeService {

    /**
     * The parameter is read cluster-wide and carries one row per tenant id.
     */
    private static final String TDE_METHOD = "tde_method";
    private static final String TDE_NONE = "none";
    /**
     * Clusters whose version is before this one get no parameter query, so all their tenants
     * report false.
     */
    private static final String OB_VERSION_4 = "4.0.0.0";

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    /**
     * The encryption state of the cluster's tenants (other than sys) whose names contain tenantName
     * (all when null), ordered by tenant id and paged.
     */
    public Page<TenantTdeInfo> listTenantTdeInfos(Long clusterId, String tenantName, Pageable pageable) {
        // Loaded first because its version decides whether the parameter is read below.
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // StringUtils.contains is case-sensitive and returns false for a null tenant name. For
        // example, "ab" matches "tab1" but not "TAB1".
        List<ObTenantEntity> tenants = tenantDaoManager.listTenant(clusterId).stream()
                .filter(tenant -> !tenant.isSys())
                .filter(tenant -> tenantName == null || StringUtils.contains(tenant.getName(), tenantName))
                .collect(Collectors.toList());
        Map<Long, String> tdeMethods = tenants.isEmpty() || StringUtils.isBlank(cluster.getObVersion())
                || ObSdkUtils.versionBefore(cluster.getObVersion(), OB_VERSION_4) ? Collections.emptyMap()
                : systemObOperatorFactory.createParameterOperator(clusterId).getClusterParameter(TDE_METHOD).stream()
                        .filter(parameter -> parameter.getTenantId() != null && parameter.getValue() != null)
                        .collect(Collectors.toMap(ObParameter::getTenantId, ObParameter::getValue,
                                (left, right) -> left));
        List<TenantTdeInfo> infos = tenants.stream().map(tenant -> {
            // A tenant without obTenantId, or one missing from the map, gets null and so reports
            // false.
            String tdeMethod = tenant.getObTenantId() == null ? null : tdeMethods.get(tenant.getObTenantId());
            // The value is trimmed and compared case-insensitively: " NONE " gives false and
            // "aes-256" gives true.
            return TenantTdeInfo.builder()
                    .tenantId(tenant.getId())
                    .obTenantId(tenant.getObTenantId())
                    .tenantName(tenant.getName())
                    .tdeEnabled(StringUtils.isNotBlank(tdeMethod) && !TDE_NONE.equalsIgnoreCase(tdeMethod.trim()))
                    .build();
        }).collect(Collectors.toList());
        // With no paging requested, all infos come back as one page.
        if (pageable == null || pageable.isUnpaged()) {
            return new PageImpl<>(infos);
        }
        // The offset is clamped to the list size. With 25 infos and a page size of 10, offset 20
        // gives items 20 to 24, and offset 30 gives an empty page. The total stays 25 either way.
        int from = (int) Math.min(pageable.getOffset(), infos.size());
        int to = Math.min(from + pageable.getPageSize(), infos.size());
        return new PageImpl<>(infos.subList(from, to), pageable, infos.size());
    }
}
