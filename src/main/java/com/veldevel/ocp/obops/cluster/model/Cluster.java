package com.veldevel.ocp.obops.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A managed cluster as the cluster service gives it. minObBuildVersion, the lowest build version of
 * its servers, is filled in by {@link com.veldevel.ocp.obops.cluster.util.ClusterModelMapper}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Cluster {
    private Long id;
    private String name;
    private Long obClusterId;
    private String obVersion;
    private String minObBuildVersion;
}
