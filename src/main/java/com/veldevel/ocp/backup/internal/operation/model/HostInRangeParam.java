/*
 * Parameter object pairing a cluster id with zone, IDC and region filter lists, with Lombok
 * generating its accessors.
 */
package com.veldevel.ocp.backup.internal.operation.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class HostInRangeParam {
    private Long clusterId;
    private List<String> zoneList;
    private List<String> idcList;
    private List<String> regionList;

    /**
     * Only clusterId is checked, so null or empty lists pass.
     */
    public void validate() {
        if (clusterId == null) {
            throw new IllegalArgumentException("clusterId is null");
        }
    }

    /**
     * The lists start empty rather than null, so callers can add to them directly.
     */
    public static HostInRangeParam of(Long clusterId) {
        HostInRangeParam param = new HostInRangeParam();
        param.setClusterId(clusterId);
        param.setZoneList(new ArrayList<>());
        param.setIdcList(new ArrayList<>());
        param.setRegionList(new ArrayList<>());
        return param;
    }

}
