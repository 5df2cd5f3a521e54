package com.veldevel.ocp.backup.internal.obsdk.factory;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.security.crypto.encrypt.Encryptors;

/**
 * Metadb rows of a 4.x cluster (unique name) whose one server is 127.0.0.1 at the given SQL port, with the
 * stored ocp_monitor@sys password of the cluster stand-in (stubs/cluster/schema.sql), as the tests put them in.
 */
public final class StandInCluster {

    /** The credential key that src/test/resources/config/application.properties sets for every test. */
    private static final String SECRET = "test-credential-secret";
    private static final String SALT = "5c0744940b5c369b";

    /** The stand-in is the MariaDB that holds metadb, on the port the metadb settings name. */
    public static final int STAND_IN_PORT = Integer.parseInt(System.getenv().getOrDefault("METADB_PORT", "3306"));

    private final JdbcTemplate jdbcTemplate;
    private final String name = "standin-" + UUID.randomUUID().toString().substring(0, 8);
    private final long clusterId;
    private final long hostId;
    private final long serverId;

    public StandInCluster(JdbcTemplate jdbcTemplate, int sqlPort) {
        this.jdbcTemplate = jdbcTemplate;
        clusterId = insert(jdbcTemplate, "INSERT INTO ob_cluster (name, ob_version, type, status)"
                + " VALUES (?, '4.2.1.0', 'PRIMARY', 'RUNNING')", name);
        hostId = insert(jdbcTemplate, "INSERT INTO host (inner_ip_address) VALUES ('127.0.0.1')");
        serverId = insert(jdbcTemplate, "INSERT INTO ob_server (cluster_id, host_id, inner_status)"
                + " VALUES (?, ?, 'ACTIVE')", clusterId, hostId);
        jdbcTemplate.update("INSERT INTO ob_server_attribute (server_id, sql_port) VALUES (?, ?)", serverId, sqlPort);
        jdbcTemplate.update("INSERT INTO credential (access_target, cluster_name, tenant_name, username, password)"
                + " VALUES ('OB', ?, 'sys', 'ocp_monitor', ?)", name, Encryptors.delux(SECRET, SALT).encrypt("standin"));
    }

    public long getClusterId() {
        return clusterId;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds the root@sys login that backup commands and task queries use; the stand-in takes the same password.
     */
    public void addRootLogin() {
        jdbcTemplate.update("INSERT INTO credential (access_target, cluster_name, tenant_name, username, password)"
                + " SELECT access_target, cluster_name, tenant_name, 'root', password FROM credential"
                + " WHERE cluster_name = ? AND username = 'ocp_monitor'", name);
    }

    public void delete() {
        jdbcTemplate.update("DELETE FROM credential WHERE cluster_name = ?", name);
        jdbcTemplate.update("DELETE FROM ob_server_attribute WHERE server_id = ?", serverId);
        jdbcTemplate.update("DELETE FROM ob_server WHERE id = ?", serverId);
        jdbcTemplate.update("DELETE FROM host WHERE id = ?", hostId);
        jdbcTemplate.update("DELETE FROM ob_cluster WHERE id = ?", clusterId);
    }

    /**
     * Runs an INSERT and answers the generated id.
     */
    public static long insert(JdbcTemplate jdbcTemplate, String sql, Object... args) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(con -> {
            PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps;
        }, keyHolder);
        return keyHolder.getKey().longValue();
    }
}
