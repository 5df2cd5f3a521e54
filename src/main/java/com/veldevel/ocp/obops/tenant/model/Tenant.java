package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tenant with the cluster it belongs to: the cluster's name, id and version, and the tenant's role,
 * which is its cluster's (PRIMARY or STANDBY).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Tenant {
    private Long id;
    private Long obTenantId;
    private String name;
    private TenantMode mode;
    private TenantStatus status;
    private String role;
    private Long clusterId;
    private Long obClusterId;
    private String clusterName;
    private String obVersion;
}
