package com.veldevel.ocp.obsdk.operator.resource.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A unit specification of the cluster: the CPU and memory of each unit of a resource pool.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObUnitConfig {
    private String name;
    private Double maxCpu;
    private Double minCpu;
    private Long memorySize;
}
