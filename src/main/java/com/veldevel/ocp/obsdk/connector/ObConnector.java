package com.veldevel.ocp.obsdk.connector;

import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

/**
 * A pool of JDBC connections to one tenant of a cluster, as one user, through the MariaDB driver (the
 * cluster speaks the MySQL protocol). It opens a first connection when built, so a wrong address or
 * password fails at once. Idle connections are closed after a while, so an unused connector holds none.
 */
@Slf4j
public class ObConnector {

    private static final String DRIVER_CLASS_NAME = "org.mariadb.jdbc.Driver";

    /**
     * Client-side prepared statements, so that commands take their values as parameters too.
     */
    private static final String URL_FORMAT = "jdbc:mariadb://%s:%d/?useServerPrepStmts=false&connectTimeout=%d";

    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    private static final long POOL_TIMEOUT_MILLIS = 10000L;
    private static final int MAX_POOL_SIZE = 5;
    private static final int VALIDATION_TIMEOUT_SECONDS = 5;

    private final HikariDataSource dataSource;

    /**
     * @throws ConnectorInitFailedException when the first connection cannot be opened
     */
    public ObConnector(ConnectProperties connectProperties) {
        Validate.notNull(connectProperties, "connectProperties must not be null");
        connectProperties.validate();
        HikariConfig config = new HikariConfig();
        config.setDriverClassName(DRIVER_CLASS_NAME);
        config.setJdbcUrl(String.format(URL_FORMAT, connectProperties.getAddress(), connectProperties.getPort(),
                CONNECT_TIMEOUT_MILLIS));
        config.setUsername(connectProperties.loginUser());
        config.setPassword(connectProperties.getPassword());
        config.setPoolName(String.format("obsdk-%s-%s-%s", connectProperties.getClusterName(),
                connectProperties.getTenantName(), connectProperties.getUsername()));
        config.setMinimumIdle(0);
        config.setMaximumPoolSize(MAX_POOL_SIZE);
        config.setConnectionTimeout(POOL_TIMEOUT_MILLIS);
        // try the first connection when the pool is built, and fail if it cannot be opened
        config.setInitializationFailTimeout(1L);
        try {
            this.dataSource = new HikariDataSource(config);
        } catch (RuntimeException e) {
            throw new ConnectorInitFailedException(String.format("connect to %s:%d as %s failed: %s",
                    connectProperties.getAddress(), connectProperties.getPort(), connectProperties.loginUser(),
                    e.getMessage()), e);
        }
        log.info("connector created, address={}:{}, cluster={}, user={}", connectProperties.getAddress(),
                connectProperties.getPort(), connectProperties.getClusterName(), connectProperties.loginUser());
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Whether the pool currently holds open connections.
     */
    public boolean isActive() {
        return !dataSource.isClosed() && dataSource.getHikariPoolMXBean() != null
                && dataSource.getHikariPoolMXBean().getTotalConnections() > 0;
    }

    /**
     * Whether a connection can be had from the pool and answers now.
     */
    public boolean isAlive() {
        if (dataSource.isClosed()) {
            return false;
        }
        try (Connection connection = dataSource.getConnection()) {
            return connection.isValid(VALIDATION_TIMEOUT_SECONDS);
        } catch (SQLException e) {
            log.warn("connector {} is not alive: {}", dataSource.getPoolName(), e.getMessage());
            return false;
        }
    }
}
