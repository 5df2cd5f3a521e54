package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerInnerStatus;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the connect properties of a tenant from metadb: the address and SQL port of one of its
 * cluster's servers (the first active one by id, else the first one), and the user's stored password
 * unless one is given.
 */
@Slf4j
@Component
public class ConnectPropertiesBuilder {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private CredentialService credentialService;

    /**
     * @param tenantEntity the tenant; its cluster is loaded when the entity carries none
     * @param username the database user
     * @param password the password, or null for the stored one
     * @throws UnexpectedException when no server of the cluster has an address and a SQL port
     */
    public ConnectProperties buildConnectProperties(ObTenantEntity tenantEntity, String username, String password) {
        Validate.notNull(tenantEntity, "tenantEntity must not be null");
        Validate.notBlank(username, "username must not be blank");
        ObClusterEntity cluster = tenantEntity.getObCluster() != null ? tenantEntity.getObCluster()
                : clusterDaoManager.nullSafeGetCluster(tenantEntity.getClusterId());
        Server server = selectServer(cluster);
        return ConnectProperties.builder()
                .address(server.getIp())
                .port(server.getSqlPort())
                .clusterName(cluster.getName())
                .tenantName(tenantEntity.getName())
                .username(username)
                .password(password != null ? password : storedPassword(cluster.getName(), tenantEntity.getName(),
                        username))
                .compatibilityMode(tenantEntity.getMode() == null ? TenantMode.MYSQL : tenantEntity.getMode())
                .obVersion(cluster.getObVersion())
                .build();
    }

    private Server selectServer(ObClusterEntity cluster) {
        List<Server> servers = clusterDaoManager.listServers(cluster.getId());
        return servers.stream()
                .filter(server -> StringUtils.isNotBlank(server.getIp()) && server.getSqlPort() != null)
                .min(Comparator.comparing((Server server) -> server.getInnerStatus() != ObServerInnerStatus.ACTIVE)
                        .thenComparing(Server::getId))
                .orElseThrow(() -> new UnexpectedException(ErrorCodes.OB_CLUSTER_CAN_NOT_ACCESS));
    }

    private String storedPassword(String clusterName, String tenantName, String username) {
        List<Credential> credentials =
                credentialService.listCredentials(SearchCredentialParam.ob(clusterName, tenantName, username));
        String password = credentials.stream()
                .map(Credential::getObJdbcSecret)
                .filter(Objects::nonNull)
                .map(ObJdbcSecret::getPassword)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        if (password == null) {
            log.warn("no stored password for user {} of tenant {} of cluster {}", username, tenantName, clusterName);
        }
        return password;
    }
}
