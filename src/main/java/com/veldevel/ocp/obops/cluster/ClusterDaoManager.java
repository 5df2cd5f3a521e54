/*
 * Reads managed clusters and their related rows from metadb through one shared JdbcTemplate,
 * mapping each row to an entity or model. Cluster lookups go through queryCluster, which appends a
 * condition to one fixed select. Every public method that returns a cluster entity also passes it
 * through withServers, which runs a second query to attach the cluster's servers. Zones come from
 * two queries: the servers are grouped by zone name first, then each zone row takes its group.
 * Nullable numeric columns are checked with wasNull, so a SQL NULL becomes a null field rather
 * than zero, and timestamps become OffsetDateTime in the JVM's default zone.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerInnerStatus;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Reads the managed clusters from metadb: the cluster rows with their servers, zones, attributes,
 * compactions and licences. Licences are read as stored.
 */
@Slf4j
@Component
public class ClusterDaoManager {

    /**
     * There is no WHERE clause here, because queryCluster appends the caller's condition directly.
     * Each condition must therefore start with a space and a clause, and carry one placeholder for
     * each argument it is given.
     */
    private static final String SELECT_CLUSTER = "SELECT id, name, ob_cluster_id, ob_version, type, status,"
            + " cluster_mode, compaction_status FROM ob_cluster";
    /**
     * Only the bare server columns are selected; withServers uses this query to fill an entity's
     * server list, and ORDER BY id keeps that list in a stable order.
     */
    private static final String SELECT_SERVER_ENTITY =
            "SELECT id, cluster_id, host_id, inner_status FROM ob_server WHERE cluster_id = ? ORDER BY id";
    /**
     * The LEFT JOINs keep a server even when its host, attribute row or zone row is missing; the
     * joined columns then read as null. The zone join matches on both cluster id and zone name, so
     * a zone of the same name in another cluster is never joined.
     */
    private static final String SELECT_SERVER = "SELECT s.id, s.host_id, s.inner_status, h.inner_ip_address,"
            + " a.sql_port, a.zone_name, a.run_user, z.idc_name, z.region_name"
            + " FROM ob_server s"
            + " LEFT JOIN host h ON h.id = s.host_id"
            + " LEFT JOIN ob_server_attribute a ON a.server_id = s.id"
            + " LEFT JOIN ob_zone z ON z.cluster_id = s.cluster_id AND z.name = a.zone_name"
            + " WHERE s.cluster_id = ? ORDER BY s.id";
    private static final String SELECT_ZONE =
            "SELECT name, idc_name, region_name FROM ob_zone WHERE cluster_id = ? ORDER BY id";
    /**
     * Latest means the highest id, whatever expired_time holds.
     */
    private static final String SELECT_LATEST_LICENSE = "SELECT id, cluster_id, options, expired_time"
            + " FROM ob_license_info WHERE cluster_id = ? ORDER BY id DESC LIMIT 1";
    /**
     * Latest means the greatest frozen_time; id DESC breaks ties between rows with the same
     * frozen_time.
     */
    private static final String SELECT_LATEST_COMPACTION = "SELECT id, cluster_id, frozen_time"
            + " FROM ob_cluster_compaction WHERE cluster_id = ? ORDER BY frozen_time DESC, id DESC LIMIT 1";
    /**
     * There is no ORDER BY, so when several attribute rows exist, getClusterAttributes takes
     * whichever the database returns first.
     */
    private static final String SELECT_ATTRIBUTES =
            "SELECT operating_system_user, home_path FROM ob_cluster_attribute WHERE cluster_id = ?";
    /**
     * Versions are matched by service type and host service name; blank ones are dropped after the
     * query.
     */
    private static final String SELECT_BUILD_VERSIONS =
            "SELECT version FROM host_service WHERE type = ? AND name = ? ORDER BY id";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The cluster with its servers.
     *
     * @throws UnexpectedException when there is no cluster of the id
     */
    public ObClusterEntity nullSafeGetCluster(Long clusterId) {
        return getCluster(clusterId).orElseThrow(() -> new UnexpectedException(
                ErrorCodes.BACKUP_COMMON_REQUEST_OBJECT_NOT_EXISTED, "cluster id=" + clusterId));
    }

    /**
     * The cluster with its servers, if it exists.
     */
    public Optional<ObClusterEntity> getCluster(Long clusterId) {
        // A null id fails here, before any query runs.
        Validate.notNull(clusterId, "clusterId must not be null");
        // Only the first matching row is kept, and only that row gets its servers attached.
        return queryCluster(" WHERE id = ?", clusterId).stream().findFirst().map(this::withServers);
    }

    /**
     * Gives a light listing without servers. A type column that names no ObClusterType constant
     * maps to null through EnumUtils.getEnum.
     */
    public List<ObClusterOverview> allClusterOverviews() {
        return jdbcTemplate.query("SELECT id, name, type FROM ob_cluster ORDER BY id", (rs, rowNum) ->
                ObClusterOverview.builder()
                        .id(rs.getLong("id"))
                        .name(rs.getString("name"))
                        .type(EnumUtils.getEnum(ObClusterType.class, rs.getString("type")))
                        .build());
    }

    /**
     * The primary cluster of the name, with its servers.
     *
     * @throws UnexpectedException when there is none
     */
    public ObClusterEntity getPrimaryCluster(String clusterName) {
        // notBlank rejects null, empty and whitespace-only names alike.
        Validate.notBlank(clusterName, "clusterName must not be blank");
        // When several primaries share the name, ORDER BY id makes the lowest id win. Servers are
        // attached only after the not-found case has been ruled out.
        return withServers(queryCluster(" WHERE name = ? AND type = ? ORDER BY id", clusterName,
                ObClusterType.PRIMARY.name()).stream().findFirst()
                .orElseThrow(() -> new UnexpectedException(ErrorCodes.OB_CLUSTER_NAME_NOT_FOUND, clusterName)));
    }

    /**
     * The primary of the cluster: the cluster itself unless it is a standby, else the primary cluster of
     * the same name, or the standby itself when there is no such primary.
     */
    public ObClusterEntity getPrimaryCluster(Long clusterId) {
        ObClusterEntity cluster = nullSafeGetCluster(clusterId);
        // A cluster whose type is null, because the stored name was unknown, is not STANDBY and is
        // returned as is.
        if (cluster.getType() != ObClusterType.STANDBY) {
            return cluster;
        }
        // The fallback is the standby entity itself, which already has its servers from
        // nullSafeGetCluster.
        return queryCluster(" WHERE name = ? AND type = ? ORDER BY id", cluster.getName(),
                ObClusterType.PRIMARY.name()).stream().findFirst().map(this::withServers).orElse(cluster);
    }

    public boolean isClusterExist(Long clusterId) {
        return count("SELECT COUNT(*) FROM ob_cluster WHERE id = ?", clusterId) > 0;
    }

    public boolean isClusterExist(String clusterName) {
        return count("SELECT COUNT(*) FROM ob_cluster WHERE name = ?", clusterName) > 0;
    }

    /**
     * Both columns must match. Bound to null, the ob_cluster_id comparison is never true in SQL,
     * so a null obClusterId always gives false.
     */
    public boolean isClusterExist(String clusterName, Long obClusterId) {
        return count("SELECT COUNT(*) FROM ob_cluster WHERE name = ? AND ob_cluster_id = ?", clusterName,
                obClusterId) > 0;
    }

    /**
     * The type is stored and compared by its enum constant name.
     */
    public boolean isClusterExist(String clusterName, ObClusterType type) {
        Validate.notNull(type, "type must not be null");
        return count("SELECT COUNT(*) FROM ob_cluster WHERE name = ? AND type = ?", clusterName, type.name()) > 0;
    }

    /**
     * When several rows match, the one with the lowest id is returned.
     */
    public Optional<ObClusterEntity> getByNameAndObClusterId(String clusterName, Long obClusterId) {
        return queryCluster(" WHERE name = ? AND ob_cluster_id = ? ORDER BY id", clusterName, obClusterId).stream()
                .findFirst().map(this::withServers);
    }

    /**
     * The cluster's latest licence row as stored (expired or not), or null when it has none.
     */
    public ObLicenseInfoEntity getLatestLicense(Long clusterId) {
        Validate.notNull(clusterId, "clusterId must not be null");
        List<ObLicenseInfoEntity> licenses = jdbcTemplate.query(SELECT_LATEST_LICENSE, (rs, rowNum) ->
                ObLicenseInfoEntity.builder()
                        .id(rs.getLong("id"))
                        .clusterId(rs.getLong("cluster_id"))
                        .options(parseLicenseOptions(rs.getString("options")))
                        .expiredTime(offsetDateTime(rs, "expired_time"))
                        .build(), clusterId);
        // The absent case gives null rather than an Optional, so callers must check for null.
        return licenses.isEmpty() ? null : licenses.get(0);
    }

    /**
     * The cluster's latest compaction row, if any.
     */
    public Optional<ObClusterCompactionEntity> getLatestCompaction(Long clusterId) {
        Validate.notNull(clusterId, "clusterId must not be null");
        // LIMIT 1 leaves at most one row, so findFirst is empty exactly when the cluster has no
        // compaction row.
        return jdbcTemplate.query(SELECT_LATEST_COMPACTION, (rs, rowNum) -> ObClusterCompactionEntity.builder()
                .id(rs.getLong("id"))
                .clusterId(rs.getLong("cluster_id"))
                .frozenTime(offsetDateTime(rs, "frozen_time"))
                .build(), clusterId).stream().findFirst();
    }

    /**
     * The servers of the cluster with their addresses and zones, ordered by id.
     */
    public List<Server> listServers(Long clusterId) {
        Validate.notNull(clusterId, "clusterId must not be null");
        return jdbcTemplate.query(SELECT_SERVER, (rs, rowNum) -> {
            // wasNull refers to the most recent getter, so each getter is followed at once by its
            // check. A NULL host_id or sql_port, such as one left by a missing joined row, then
            // becomes null instead of 0.
            long hostId = rs.getLong("host_id");
            boolean noHost = rs.wasNull();
            int sqlPort = rs.getInt("sql_port");
            boolean noPort = rs.wasNull();
            return Server.builder()
                    .id(rs.getLong("id"))
                    .hostId(noHost ? null : hostId)
                    .ip(rs.getString("inner_ip_address"))
                    .sqlPort(noPort ? null : sqlPort)
                    .zoneName(rs.getString("zone_name"))
                    .idcName(rs.getString("idc_name"))
                    .regionName(rs.getString("region_name"))
                    .runUser(rs.getString("run_user"))
                    .innerStatus(EnumUtils.getEnum(ObServerInnerStatus.class, rs.getString("inner_status")))
                    .build();
        }, clusterId);
    }

    /**
     * The zones of the cluster, each with its servers.
     */
    public List<Zone> listZones(Long clusterId) {
        // A LinkedHashMap keeps zone groups in the order servers are first seen. Servers with a
        // null zone name, which have no attribute row, are left out of every zone.
        Map<String, List<Server>> serversByZone = new LinkedHashMap<>();
        listServers(clusterId).stream().filter(server -> server.getZoneName() != null)
                .forEach(server -> serversByZone.computeIfAbsent(server.getZoneName(), k -> new ArrayList<>())
                        .add(server));
        // Zones come in id order, and a zone without servers gets an empty list. A server whose
        // zone name has no zone row appears in no zone: with s1 in z1, s2 in z2 and only z1
        // stored, the result is z1 holding [s1], and s2 is left out.
        return jdbcTemplate.query(SELECT_ZONE, (rs, rowNum) -> {
            String name = rs.getString("name");
            return Zone.builder()
                    .name(name)
                    .idcName(rs.getString("idc_name"))
                    .regionName(rs.getString("region_name"))
                    .servers(serversByZone.getOrDefault(name, new ArrayList<>()))
                    .build();
        }, clusterId);
    }

    /**
     * There is no null check on clusterId here, unlike the other lookups.
     */
    public Optional<ClusterAttributes> getClusterAttributes(Long clusterId) {
        return jdbcTemplate.query(SELECT_ATTRIBUTES, (rs, rowNum) -> ClusterAttributes.builder()
                .operatingSystemUser(rs.getString("operating_system_user"))
                .homePath(rs.getString("home_path"))
                .build(), clusterId).stream().findFirst();
    }

    /**
     * The build versions of the cluster's servers, as recorded on the cluster's host services.
     */
    public List<String> listServerBuildVersions(ObClusterEntity cluster) {
        Validate.notNull(cluster, "cluster must not be null");
        // Returns early because buildHostServiceName throws on a blank name or a null cluster id.
        // A cluster missing either part therefore has no build versions.
        if (StringUtils.isBlank(cluster.getName()) || cluster.getObClusterId() == null) {
            return new ArrayList<>();
        }
        // For example, name "c1" with cluster id 3 gives the service name "c1:3".
        String serviceName = ClusterOperationUtils.buildHostServiceName(cluster.getName(), cluster.getObClusterId());
        // isNotBlank also drops null versions, so the list never contains null or blank strings.
        return jdbcTemplate.queryForList(SELECT_BUILD_VERSIONS, String.class, HostServiceType.OB_CLUSTER.name(),
                serviceName).stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    /**
     * The condition is concatenated after SELECT_CLUSTER, and args are bound to its placeholders
     * in order.
     */
    private List<ObClusterEntity> queryCluster(String condition, Object... args) {
        return jdbcTemplate.query(SELECT_CLUSTER + condition, (rs, rowNum) -> {
            // ob_cluster_id is nullable; reading it as a primitive long would turn NULL into 0.
            long obClusterId = rs.getLong("ob_cluster_id");
            boolean noObClusterId = rs.wasNull();
            return ObClusterEntity.builder()
                    .id(rs.getLong("id"))
                    .name(rs.getString("name"))
                    .obClusterId(noObClusterId ? null : obClusterId)
                    .obVersion(rs.getString("ob_version"))
                    .type(EnumUtils.getEnum(ObClusterType.class, rs.getString("type")))
                    .status(EnumUtils.getEnum(ObClusterStatus.class, rs.getString("status")))
                    .clusterMode(EnumUtils.getEnum(ClusterMode.class, rs.getString("cluster_mode")))
                    .compactionStatus(EnumUtils.getEnum(ObCompactionStatus.class, rs.getString("compaction_status")))
                    .build();
        }, args);
    }

    /**
     * Replaces the entity's server list with a fresh query keyed by its id, and returns the same,
     * now mutated, instance.
     */
    private ObClusterEntity withServers(ObClusterEntity cluster) {
        cluster.setServers(jdbcTemplate.query(SELECT_SERVER_ENTITY, (rs, rowNum) -> {
            long hostId = rs.getLong("host_id");
            boolean noHost = rs.wasNull();
            return ObServerEntity.builder()
                    .id(rs.getLong("id"))
                    .clusterId(rs.getLong("cluster_id"))
                    .hostId(noHost ? null : hostId)
                    .innerStatus(EnumUtils.getEnum(ObServerInnerStatus.class, rs.getString("inner_status")))
                    .build();
        }, cluster.getId()));
        return cluster;
    }

    private long count(String sql, Object... args) {
        Long count = jdbcTemplate.queryForObject(sql, Long.class, args);
        // queryForObject can give null for Long, so null is counted as zero.
        return count == null ? 0L : count;
    }

    /**
     * The options as stored, comma-separated; a name that is no known option is left out.
     */
    private static List<ObLicenseOption> parseLicenseOptions(String options) {
        if (options == null) {
            // Null options give null, not an empty list; an empty string gives an empty list.
            return null;
        }
        List<ObLicenseOption> result = new ArrayList<>();
        // StringUtils.split drops empty tokens and each token is trimmed, so "A, ,B" becomes "A"
        // and "B". A token that is only spaces trims to an empty name and is logged as unknown.
        for (String option : StringUtils.split(options, ',')) {
            // Lookup is by exact, case-sensitive constant name.
            ObLicenseOption licenseOption = EnumUtils.getEnum(ObLicenseOption.class, option.trim());
            if (licenseOption == null) {
                log.warn("unknown licence option '{}' ignored", option);
            } else {
                result.add(licenseOption);
            }
        }
        return result;
    }

    private static OffsetDateTime offsetDateTime(ResultSet rs, String column) throws SQLException {
        Timestamp timestamp = rs.getTimestamp(column);
        // The stored instant is shown in the JVM's default zone, so the offset depends on where
        // the process runs.
        return timestamp == null ? null : OffsetDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault());
    }
}
