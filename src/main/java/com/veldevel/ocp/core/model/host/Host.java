package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A managed host (table host) and the services placed on it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Host {
    private Long id;
    private String innerIpAddress;
    private Integer sshPort;
    private HostStatus status;
    /**
     * The ports the host publishes for the platform's own agents, comma-separated as stored.
     */
    private String publishPorts;
    private List<ServiceSummary> services;

    /**
     * A service placed on the host.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ServiceSummary {
        private HostServiceType type;
        private String name;
    }
}
