package com.veldevel.ocp.obsdk.operator.resource.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource pool as the cluster reports it. tenantId is -1 while the pool belongs to no tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObResourcePool {
    private Long resourcePoolId;
    private String name;
    private Long tenantId;
    private Integer unitCount;
    private List<String> zoneList;
    private ObUnitConfig obUnitConfig;
}
