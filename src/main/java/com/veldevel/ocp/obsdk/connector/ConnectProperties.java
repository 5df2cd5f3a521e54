package com.veldevel.ocp.obsdk.connector;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.Validate;

/**
 * Where and as whom to connect to a tenant of a cluster: a server's address and SQL port, the cluster
 * and tenant, the database user and its password. Equal properties share one connector, so they serve
 * as cache keys.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConnectProperties {

    private String address;
    private Integer port;
    private String clusterName;
    private String tenantName;
    /**
     * The database user within the tenant, without tenant or cluster suffix.
     */
    private String username;
    @ToString.Exclude
    private String password;
    /**
     * The tenant's compatibility mode, which decides the SQL dialect of the tenant's statements.
     */
    private TenantMode compatibilityMode;
    /**
     * The cluster version as the platform knows it; null when unknown, then the cluster is asked.
     */
    private String obVersion;

    /**
     * Checks that the properties name a server and a user.
     */
    public void validate() {
        Validate.notBlank(address, "address must not be blank");
        Validate.notNull(port, "port must not be null");
        Validate.inclusiveBetween(1, 65535, port.intValue(), "invalid port: %s", port);
        Validate.notBlank(username, "username must not be blank");
    }

    /**
     * The login name the server takes: the user qualified by its tenant, e.g. "root@sys".
     */
    public String loginUser() {
        return tenantName == null ? username : username + "@" + tenantName;
    }
}
