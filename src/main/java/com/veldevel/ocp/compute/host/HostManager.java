package com.veldevel.ocp.compute.host;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Works out the addresses of the platform's agents on a host from the host's metadb row.
 */
@Slf4j
@Component
public class HostManager {

    @Value("${ocp.agent.default-port:62888}")
    private int defaultAgentPort;

    /**
     * The port of the management agent of the host: the first of the ports the host publishes
     * ("port1,port2,..."), or the setting ocp.agent.default-port when it publishes none.
     *
     * @throws IllegalArgumentException when the first published port is not a port number
     */
    public String findMgragentPort(Long hostId, String publishPorts) {
        String port = StringUtils.trimToNull(StringUtils.substringBefore(publishPorts, ","));
        if (port == null) {
            log.debug("host {} publishes no ports, use the default agent port {}", hostId, defaultAgentPort);
            return String.valueOf(defaultAgentPort);
        }
        int portNumber = NumberUtils.toInt(port, -1);
        Validate.isTrue(portNumber > 0 && portNumber <= 65535, "host %s publishes an invalid agent port: %s",
                hostId, publishPorts);
        return port;
    }
}
