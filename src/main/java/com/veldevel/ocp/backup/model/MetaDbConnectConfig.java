package com.veldevel.ocp.backup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.backup.entity.OcpBackupConfigMetaEntity;
import com.veldevel.ocp.backup.enums.MetaDbConnectType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * How to reach the meta database a logical backup agent keeps its task records in, read from the
 * agent's (decrypted) config items. Backup agents name their items in snake case
 * ("metadb_host"), restore agents in dotted form ("ocpMetaDb.host"); both are understood.
 */
@Data
@NoArgsConstructor
public class MetaDbConnectConfig {

    public static final List<String> API_URL_ITEMS = Arrays.asList("ocp_api_url", "ocp.apiUrl");
    public static final List<String> HOST_ITEMS = Arrays.asList("metadb_host", "ocpMetaDb.host");
    public static final List<String> PORT_ITEMS = Arrays.asList("metadb_port", "ocpMetaDb.port");
    public static final List<String> CLUSTER_ITEMS = Arrays.asList("metadb_cluster_name", "ocpMetaDb.clusterName");
    public static final List<String> TENANT_ITEMS = Arrays.asList("metadb_tenant_name", "ocpMetaDb.tenantName");
    public static final List<String> USER_ITEMS = Arrays.asList("metadb_user", "ocpMetaDb.username");
    public static final List<String> PASSWORD_ITEMS = Arrays.asList("metadb_password", "ocpMetaDb.password");
    public static final List<String> DATABASE_ITEMS = Arrays.asList("metadb_database_name", "ocpMetaDb.dbName");

    private MetaDbConnectType metaDbConnectType = MetaDbConnectType.CONNECT_TYPE_JDBC_PARAS;

    private String host;

    private Integer port;

    private String clusterName;

    private String tenantName;

    private String userName;

    @ToString.Exclude
    private String password;

    private String databaseName;

    /**
     * Reads the connection from the config items; items that are absent stay null, and a port
     * that is not a number is treated as absent.
     */
    public MetaDbConnectConfig(List<OcpBackupConfigMetaEntity> configItems) {
        Map<String, String> values = new HashMap<>();
        if (configItems != null) {
            configItems.forEach(item -> values.put(item.getConfigItem(), item.getConfigValue()));
        }
        this.host = firstValue(values, HOST_ITEMS);
        String portValue = StringUtils.trim(firstValue(values, PORT_ITEMS));
        this.port = StringUtils.isNumeric(portValue) ? Integer.valueOf(portValue) : null;
        this.clusterName = firstValue(values, CLUSTER_ITEMS);
        this.tenantName = firstValue(values, TENANT_ITEMS);
        this.userName = firstValue(values, USER_ITEMS);
        this.password = firstValue(values, PASSWORD_ITEMS);
        this.databaseName = firstValue(values, DATABASE_ITEMS);
    }

    /**
     * Whether host, port, user and database are all known, so that a connection can be tried.
     */
    public boolean validate() {
        return metaDbConnectType != null && StringUtils.isNotBlank(host) && port != null
                && StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(databaseName);
    }

    /**
     * The JDBC connection settings: "url", "user" and "password". The user carries the tenant and
     * cluster in the "user@tenant#cluster" form when they are set.
     */
    @JsonIgnore
    public Properties getJdbcProperties() {
        Properties properties = new Properties();
        properties.setProperty("url", String.format("jdbc:mariadb://%s:%d/%s", host, port, databaseName));
        StringBuilder user = new StringBuilder(userName);
        if (StringUtils.isNotBlank(tenantName)) {
            user.append('@').append(tenantName);
            if (StringUtils.isNotBlank(clusterName)) {
                user.append('#').append(clusterName);
            }
        }
        properties.setProperty("user", user.toString());
        if (password != null) {
            properties.setProperty("password", password);
        }
        return properties;
    }

    private static String firstValue(Map<String, String> values, List<String> names) {
        return names.stream().map(values::get).filter(StringUtils::isNotEmpty).findFirst().orElse(null);
    }
}
