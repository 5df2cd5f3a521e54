/*
 * Every lookup goes through one private query path: a public method supplies a WHERE and ORDER BY
 * suffix with its arguments, query() appends it to the shared SELECT, maps each row with the
 * single row mapper and then attaches the cluster entity from ClusterDaoManager. Single-tenant
 * lookups keep only the first row of the list as an Optional. The nullSafeGetTenant variants turn
 * an empty result into an UnexpectedException. deleteTenant is the only method that writes to the
 * table.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

/**
 * Reads the tenants of the managed clusters from metadb (table ob_tenant). Every tenant comes with the
 * cluster it belongs to (null when that cluster's row is gone).
 */
@Slf4j
@Component
public class TenantDaoManager {

    /**
     * The name that getSysTenant looks up; the sys tenant is found by its name and not by any id.
     */
    private static final String SYS_TENANT_NAME = "sys";

    /**
     * Each condition passed to query() is appended directly and so begins with a space. The column
     * list must hold every column that TENANT_ROW_MAPPER reads.
     */
    private static final String SELECT_TENANT = "SELECT id, cluster_id, ob_tenant_id, name, mode, status, locked,"
            + " log_transport_mode, create_time FROM ob_tenant";

    private static final RowMapper<ObTenantEntity> TENANT_ROW_MAPPER = (rs, rowNum) -> {
        // getLong returns 0 for SQL NULL, so wasNull must be called right after it, before any
        // other column is read, to tell a real 0 from a missing id. A row whose ob_tenant_id is
        // NULL therefore gets obTenantId null, not 0.
        long obTenantId = rs.getLong("ob_tenant_id");
        boolean noObTenantId = rs.wasNull();
        // create_time may be NULL and then stays null. Otherwise it is shifted to the JVM's
        // default zone. EnumUtils.getEnum below yields null for a null or unknown mode, status or
        // transport text rather than throwing.
        Timestamp createTime = rs.getTimestamp("create_time");
        return ObTenantEntity.builder()
                .id(rs.getLong("id"))
                .clusterId(rs.getLong("cluster_id"))
                .obTenantId(noObTenantId ? null : obTenantId)
                .name(rs.getString("name"))
                .mode(EnumUtils.getEnum(TenantMode.class, rs.getString("mode")))
                .status(EnumUtils.getEnum(TenantStatus.class, rs.getString("status")))
                .locked(rs.getBoolean("locked"))
                .logTransportMode(EnumUtils.getEnum(LogTransportMode.class, rs.getString("log_transport_mode")))
                .createTime(createTime == null ? null
                        : OffsetDateTime.ofInstant(createTime.toInstant(), ZoneId.systemDefault()))
                .build();
    };

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * @throws UnexpectedException when the cluster has no sys tenant row
     */
    public ObTenantEntity getSysTenant(Long clusterId) {
        // Delegates to the name lookup, so a missing sys row fails the same way as any missing
        // tenant name.
        return nullSafeGetTenant(clusterId, SYS_TENANT_NAME);
    }

    /**
     * The tenant of the cluster with the cluster's own tenant id.
     */
    public Optional<ObTenantEntity> getTenant(Long clusterId, Long obTenantId) {
        Validate.notNull(clusterId, "clusterId must not be null");
        Validate.notNull(obTenantId, "obTenantId must not be null");
        // ORDER BY id makes the result deterministic when several rows match: the one with the
        // lowest id wins.
        return first(query(" WHERE cluster_id = ? AND ob_tenant_id = ? ORDER BY id", clusterId, obTenantId));
    }

    public Optional<ObTenantEntity> getTenant(Long clusterId, String tenantName) {
        Validate.notNull(clusterId, "clusterId must not be null");
        Validate.notNull(tenantName, "tenantName must not be null");
        return first(query(" WHERE cluster_id = ? AND name = ? ORDER BY id", clusterId, tenantName));
    }

    /**
     * @throws UnexpectedException when there is no tenant of the id
     */
    public ObTenantEntity nullSafeGetTenant(Long tenantId) {
        Validate.notNull(tenantId, "tenantId must not be null");
        // This is the lookup that the other services use by metadb id.
        return first(query(" WHERE id = ?", tenantId))
                .orElseThrow(() -> new UnexpectedException(ErrorCodes.OB_TENANT_ID_NOT_FOUND, tenantId));
    }

    /**
     * @throws UnexpectedException when the cluster has no tenant of the name
     */
    public ObTenantEntity nullSafeGetTenant(Long clusterId, String tenantName) {
        // Turns the empty Optional of getTenant into an exception whose message carries both the
        // name and the cluster id.
        return getTenant(clusterId, tenantName).orElseThrow(() -> new UnexpectedException(
                ErrorCodes.BACKUP_COMMON_REQUEST_OBJECT_NOT_EXISTED,
                String.format("tenant name=%s, cluster id=%s", tenantName, clusterId)));
    }

    /**
     * @throws UnexpectedException when the cluster has no tenant of the cluster's own tenant id
     */
    public ObTenantEntity nullSafeGetTenant(Long clusterId, Long obTenantId) {
        return getTenant(clusterId, obTenantId).orElseThrow(() -> new UnexpectedException(
                ErrorCodes.BACKUP_COMMON_REQUEST_OBJECT_NOT_EXISTED,
                String.format("tenant obTenantId=%s, cluster id=%s", obTenantId, clusterId)));
    }

    public List<ObTenantEntity> listTenant(Long clusterId) {
        // Tenants of one cluster in id order, each with the same cluster entity attached.
        Validate.notNull(clusterId, "clusterId must not be null");
        return query(" WHERE cluster_id = ? ORDER BY id", clusterId);
    }

    public List<ObTenantEntity> listAllTenant() {
        // No WHERE clause: the rows of every cluster, in id order.
        return query(" ORDER BY id");
    }

    public boolean isTenantExist(Long clusterId, String tenantName) {
        // Shares getTenant's null checks, so a null clusterId or name fails instead of returning
        // false.
        return getTenant(clusterId, tenantName).isPresent();
    }

    /**
     * The standby tenants of the tenant: the tenants of the same name in the standby clusters that share
     * its cluster's name.
     */
    public List<ObTenantEntity> listStandbyTenants(Long tenantId) {
        // Fails first when the tenant id is unknown.
        ObTenantEntity tenant = nullSafeGetTenant(tenantId);
        // The cluster's name is needed for the match below; with no cluster row there is nothing
        // to match, so the result is an empty list.
        if (tenant.getObCluster() == null) {
            return new ArrayList<>();
        }
        // The subquery picks clusters with the same name and type STANDBY, excluding the tenant's
        // own cluster. For example, tenant "t1" in cluster 3 named "c" matches "t1" in clusters 5
        // and 8 when both are named "c" and marked STANDBY.
        return query(" WHERE name = ? AND cluster_id IN (SELECT id FROM ob_cluster WHERE name = ? AND type = ?"
                + " AND id <> ?) ORDER BY id", tenant.getName(), tenant.getObCluster().getName(),
                ObClusterType.STANDBY.name(), tenant.getClusterId());
    }

    /**
     * Removes the tenant's row.
     */
    public void deleteTenant(Long tenantId) {
        Validate.notNull(tenantId, "tenantId must not be null");
        // A tenant id with no row deletes 0 rows and is only logged; it does not fail.
        int deleted = jdbcTemplate.update("DELETE FROM ob_tenant WHERE id = ?", tenantId);
        log.info("tenant row deleted, tenantId={}, rows={}", tenantId, deleted);
    }

    /**
     * Cluster entities are cached per call, so tenants of the same cluster share one lookup.
     * HashMap.computeIfAbsent stores nothing for a null result, so a cluster whose row is gone is
     * looked up again for each of its tenants.
     */
    private List<ObTenantEntity> query(String condition, Object... args) {
        List<ObTenantEntity> tenants = jdbcTemplate.query(SELECT_TENANT + condition, TENANT_ROW_MAPPER, args);
        Map<Long, ObClusterEntity> clusters = new HashMap<>();
        tenants.forEach(tenant -> tenant.setObCluster(clusters.computeIfAbsent(tenant.getClusterId(),
                clusterId -> clusterDaoManager.getCluster(clusterId).orElse(null))));
        return tenants;
    }

    /**
     * Empty Optional when nothing matched; otherwise the first row in the query's order.
     */
    private static Optional<ObTenantEntity> first(List<ObTenantEntity> tenants) {
        return tenants.stream().findFirst();
    }
}
