package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The unit specification of a resource pool: the CPU and memory of each unit.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UnitConfig {
    private String name;
    private Double maxCpu;
    private Double minCpu;
    private Long memorySize;

    /**
     * The specification as the cluster reports it; null for null.
     */
    public static UnitConfig fromObUnitConfig(ObUnitConfig obUnitConfig) {
        if (obUnitConfig == null) {
            return null;
        }
        return UnitConfig.builder()
                .name(obUnitConfig.getName())
                .maxCpu(obUnitConfig.getMaxCpu())
                .minCpu(obUnitConfig.getMinCpu())
                .memorySize(obUnitConfig.getMemorySize())
                .build();
    }
}
