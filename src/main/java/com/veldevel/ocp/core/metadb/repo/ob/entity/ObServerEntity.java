package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerInnerStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server (node) of a managed cluster as stored in metadb (table ob_server), placed on a managed host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObServerEntity {
    private Long id;
    private Long clusterId;
    private Long hostId;
    /**
     * The server's own status as the cluster last reported it.
     */
    private ObServerInnerStatus innerStatus;
}
