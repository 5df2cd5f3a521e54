package com.veldevel.ocp.obops.common.model;

import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerInnerStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server of a cluster: the host it runs on and its address, the SQL port it serves, its zone with the
 * zone's IDC and region, and the operating system user it runs as.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Server {
    private Long id;
    private Long hostId;
    private String ip;
    private Integer sqlPort;
    private String zoneName;
    private String idcName;
    private String regionName;
    private String runUser;
    private ObServerInnerStatus innerStatus;
}
