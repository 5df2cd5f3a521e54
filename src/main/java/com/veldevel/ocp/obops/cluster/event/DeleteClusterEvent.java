package com.veldevel.ocp.obops.cluster.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a cluster has been deleted from the platform.
 */
@Getter
public class DeleteClusterEvent extends ApplicationEvent {

    private final Long clusterId;

    public DeleteClusterEvent(Object source, Long clusterId) {
        super(source);
        this.clusterId = clusterId;
    }
}
