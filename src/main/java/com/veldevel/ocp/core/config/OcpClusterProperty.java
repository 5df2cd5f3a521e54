package com.veldevel.ocp.core.config;

import java.net.URI;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * How the platform itself is deployed: whether it manages clusters in multi-cluster mode (setting
 * ocp.cluster.multi-cluster-mode.enabled, default false), and where its metadb is.
 */
@Component
public class OcpClusterProperty {

    @Getter
    @Value("${ocp.cluster.multi-cluster-mode.enabled:false}")
    private boolean multiClusterModeEnabled;

    /**
     * The connection of the platform's metadb, taken from the spring.datasource settings: host and port
     * from the JDBC URL, and the user and password.
     */
    @Component
    public static class MetaDbProperties {

        @Value("${spring.datasource.url}")
        private String url;

        @Getter
        @Value("${spring.datasource.username:}")
        private String username;

        @Getter
        @Value("${spring.datasource.password:}")
        private String password;

        public String getHost() {
            return address().getHost();
        }

        /**
         * The port of the URL, or null when the URL names none.
         */
        public Integer getPort() {
            int port = address().getPort();
            return port < 0 ? null : port;
        }

        private URI address() {
            // "jdbc:mariadb://host:3306/db?x=y" is read as the URI "mariadb://host:3306/db?x=y"
            return URI.create(StringUtils.removeStart(url, "jdbc:"));
        }
    }
}
