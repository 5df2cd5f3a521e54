package com.veldevel.ocp.obsdk.connector;

import com.veldevel.ocp.obsdk.exception.OceanBaseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A JDBC template over the connector of the given properties. Errors the cluster returns for a
 * statement are raised as {@link OceanBaseException}, with the cluster's error code.
 */
public class ObConnectTemplate extends JdbcTemplate {

    private static final String OB_VERSION_SQL = "SELECT ob_version()";

    protected final ConnectProperties connectProperties;

    private volatile String obVersion;

    /**
     * @throws com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException when no connector exists yet
     *         for the properties and a connection cannot be opened
     */
    public ObConnectTemplate(ConnectProperties connectProperties) {
        Validate.notNull(connectProperties, "connectProperties must not be null");
        this.connectProperties = connectProperties;
        this.obVersion = connectProperties.getObVersion();
        setDataSource(ObConnectors.getObConnector(connectProperties).getDataSource());
        setExceptionTranslator(OceanBaseException::new);
    }

    public ConnectProperties getConnectProperties() {
        return connectProperties;
    }

    /**
     * The version of the connected cluster: the one the platform recorded, else the one the cluster
     * reports.
     */
    public String getObVersion() {
        if (StringUtils.isBlank(obVersion)) {
            obVersion = queryForObject(OB_VERSION_SQL, String.class);
        }
        return obVersion;
    }
}
