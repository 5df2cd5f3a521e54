package com.veldevel.ocp.backup.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tenant named within a cluster, such as the target a sampling inspection restores to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterIdAndTenantName {

    private Long clusterId;

    private String tenantName;
}
