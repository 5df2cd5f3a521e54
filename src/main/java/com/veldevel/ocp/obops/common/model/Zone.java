package com.veldevel.ocp.obops.common.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A zone of a cluster, with its IDC and region and the servers in it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Zone {
    private String name;
    private String idcName;
    private String regionName;
    private List<Server> servers;
}
