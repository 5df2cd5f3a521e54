package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tenant of a managed cluster as stored in metadb (table ob_tenant). obCluster is the cluster row it
 * belongs to, when loaded with it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantEntity {

    private static final String SYS_TENANT_NAME = "sys";

    private Long id;
    private Long clusterId;
    /**
     * The id the cluster itself gives the tenant.
     */
    private Long obTenantId;
    private String name;
    private TenantMode mode;
    private TenantStatus status;
    private Boolean locked;
    /**
     * How the tenant, when a standby tenant, receives its primary's logs.
     */
    private LogTransportMode logTransportMode;
    private OffsetDateTime createTime;
    private ObClusterEntity obCluster;

    /**
     * Whether this is the cluster's sys tenant.
     */
    public boolean isSys() {
        return SYS_TENANT_NAME.equals(name);
    }
}
