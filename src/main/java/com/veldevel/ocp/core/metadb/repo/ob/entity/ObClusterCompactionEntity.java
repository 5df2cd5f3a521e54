package com.veldevel.ocp.core.metadb.repo.ob.entity;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A compaction of a cluster as stored in metadb (table ob_cluster_compaction): the time its data was
 * frozen.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterCompactionEntity {
    private Long id;
    private Long clusterId;
    private OffsetDateTime frozenTime;
}
