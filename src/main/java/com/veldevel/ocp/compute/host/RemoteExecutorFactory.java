package com.veldevel.ocp.compute.host;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.executor.executor.AgentExecutor;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.time.Duration;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Builds the clients of the agents on managed hosts. The agent of a host is reached over HTTP at the
 * host's inner IP address and its management agent port, both from the host's metadb row.
 */
@Component
public class RemoteExecutorFactory {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Autowired
    private HostService hostService;

    @Autowired
    private HostManager hostManager;

    @Value("${ocp.agent.connect-timeout-millis:5000}")
    private long connectTimeoutMillis;

    @Value("${ocp.agent.read-timeout-millis:60000}")
    private long readTimeoutMillis;

    private volatile HttpClient httpClient;

    /**
     * A client of the agent of the host.
     *
     * @throws com.veldevel.ocp.core.exception.UnexpectedException when the host does not exist
     */
    public AgentExecutor createAgentExecutor(Long hostId) {
        Host host = hostService.findHost(hostId);
        Validate.notBlank(host.getInnerIpAddress(), "host %s has no inner ip address", hostId);
        int port = Integer.parseInt(hostManager.findMgragentPort(host.getId(), host.getPublishPorts()));
        URI baseUri;
        try {
            baseUri = new URI("http", null, host.getInnerIpAddress(), port, null, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("invalid agent address of host " + hostId, e);
        }
        return new AgentExecutor(hostId, baseUri, httpClient(), OBJECT_MAPPER, Duration.ofMillis(readTimeoutMillis));
    }

    /**
     * One HTTP client serves every agent; HTTP/1.1, since agents need not speak HTTP/2.
     */
    private HttpClient httpClient() {
        if (httpClient == null) {
            synchronized (this) {
                if (httpClient == null) {
                    httpClient = HttpClient.newBuilder()
                            .version(HttpClient.Version.HTTP_1_1)
                            .connectTimeout(Duration.ofMillis(connectTimeoutMillis))
                            .build();
                }
            }
        }
        return httpClient;
    }
}
