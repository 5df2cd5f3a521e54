package com.veldevel.ocp.obops.tenant.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource pool to create: its name, the unit specification by name, the units per zone and the zones.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateResourcePoolParam {
    private String name;
    private String unitSpecName;
    private Integer unitCount;
    private List<String> zoneList;
}
