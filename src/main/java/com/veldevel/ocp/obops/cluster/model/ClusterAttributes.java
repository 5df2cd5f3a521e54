package com.veldevel.ocp.obops.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Attributes of a cluster's deployment: the operating system user it runs as and the home path it is
 * installed in on its hosts.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClusterAttributes {
    private String operatingSystemUser;
    private String homePath;
}
