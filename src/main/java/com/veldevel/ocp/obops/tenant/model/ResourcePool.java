/*
 * Maps the cluster's own pool object into this model through fromObResourcePool, which
 * ResourcePoolService uses for each pool it returns.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.obsdk.operator.resource.model.ObResourcePool;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource pool of a cluster: its id in the cluster, name, units per zone, zones and unit
 * specification.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourcePool {
    private Long id;
    private String name;
    private Integer unitCount;
    private List<String> zoneList;
    private UnitConfig unitConfig;

    /**
     * The unit specification is converted through UnitConfig.fromObUnitConfig, so a pool reported
     * without one gets a null unitConfig. The cluster's resourcePoolId becomes id.
     */
    public static ResourcePool fromObResourcePool(ObResourcePool obResourcePool) {
        return ResourcePool.builder()
                .id(obResourcePool.getResourcePoolId())
                .name(obResourcePool.getName())
                .unitCount(obResourcePool.getUnitCount())
                .zoneList(obResourcePool.getZoneList())
                .unitConfig(UnitConfig.fromObUnitConfig(obResourcePool.getObUnitConfig()))
                .build();
    }
}
