package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The latest major compaction of a cluster: whether it is still running and when its data was frozen.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClusterCompaction {
    private ObCompactionStatus status;
    private OffsetDateTime frozenTime;
}
