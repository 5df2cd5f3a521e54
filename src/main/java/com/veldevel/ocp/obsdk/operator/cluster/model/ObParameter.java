package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parameter of the cluster, or of a tenant when tenantId is set, as one server reports it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObParameter {
    private String name;
    private String value;
    private Long tenantId;
}
