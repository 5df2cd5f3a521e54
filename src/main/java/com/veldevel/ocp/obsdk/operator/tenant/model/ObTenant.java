/*
 * Holds a tenant's id, name and data restore mode as read from the cluster; Lombok generates the
 * accessors, equality, a builder and both constructors.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tenant as the cluster reports it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenant {
    private Long tenantId;
    private String tenantName;
    private RestoreDataMode restoreDataMode;
}
