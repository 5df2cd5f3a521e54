package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The latest major compaction of a cluster as the cluster reports it. frozenTime is the cluster's own
 * value, unconverted: microseconds before 4.0, the frozen SCN from 4.0.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterCompaction {
    private Long frozenTime;
}
