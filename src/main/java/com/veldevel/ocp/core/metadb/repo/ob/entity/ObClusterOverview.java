package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The overview of a cluster as listed: the id, name and role columns of table ob_cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterOverview {
    private Long id;
    private String name;
    private ObClusterType type;
}
