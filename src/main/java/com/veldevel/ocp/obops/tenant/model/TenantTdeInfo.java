package com.veldevel.ocp.obops.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether a tenant encrypts its data (transparent data encryption).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantTdeInfo {
    private Long tenantId;
    private Long obTenantId;
    private String tenantName;
    private Boolean tdeEnabled;
}
