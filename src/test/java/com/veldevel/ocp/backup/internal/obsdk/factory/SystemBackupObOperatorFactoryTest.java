/*
 * Checks the system factory against metadb rows inserted through StandInCluster. One cluster's SQL
 * port is the metadb MariaDB, which the operator reads. The other cluster's port has nothing
 * listening. Each test registers its cluster through cluster(), so tearDown removes those rows
 * along with the delete-task history rows of this instance's random tenant id. The second test
 * reopens the closed port as a listener, so a further connection attempt by the factory can be
 * detected.
 */
package com.veldevel.ocp.backup.internal.obsdk.factory;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.backup.core.obsdk.operator.BackupObOperator;
import com.veldevel.backup.core.obsdk.param.ObBackupDeleteTaskQueryParam;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Cluster access as the backup services get it: the system factory builds the sys tenant connection of a
 * metadb cluster row (server address, SQL port, stored password) and its operator reads the cluster stand-in;
 * an unreachable cluster fails, and then fails fast without a new connection.
 */
@SpringBootTest
class SystemBackupObOperatorFactoryTest {

    @Autowired
    private SystemBackupObOperatorFactory factory;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Clusters made by the current test, each deleted in tearDown after the history rows.
     */
    private final List<StandInCluster> clusters = new ArrayList<>();

    /**
     * A random tenant id in [1,000,000,000, 2,000,000,000) keeps this test's history rows apart
     * from other rows in the shared table, and tearDown deletes by it.
     */
    private final long obTenantId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 2_000_000_000L);

    @AfterEach
    void tearDown() {
        // The history table sits in the oceanbase schema of the same MariaDB, so metadb's
        // JdbcTemplate can write and clean it directly.
        jdbcTemplate.update("DELETE FROM oceanbase.CDB_OB_BACKUP_DELETE_TASK_HISTORY WHERE tenant_id = ?", obTenantId);
        clusters.forEach(StandInCluster::delete);
    }

    @Test
    void operatorOfMetadbClusterReadsTheStandInAndIsReused() {
        StandInCluster cluster = cluster(StandInCluster.STAND_IN_PORT);
        // Exactly one row is written for this tenant, so a delete-task count filtered by that
        // tenant id should be 1.
        jdbcTemplate.update("INSERT INTO oceanbase.CDB_OB_BACKUP_DELETE_TASK_HISTORY (tenant_id, id, task_type, status)"
                + " VALUES (?, 1, 'BACKUP SET', 'COMPLETED')", obTenantId);
        ObBackupDeleteTaskQueryParam param = new ObBackupDeleteTaskQueryParam();
        param.setTenantId(obTenantId);

        BackupObOperator operator = factory.createBackupObOperator(cluster.getClusterId());

        assertThat(operator.physicalBackupOperator().countBackupDeleteTasks(param)).isEqualTo(1L);
        // A second request for the same cluster id must return the identical operator, not a new
        // one.
        assertThat(factory.createBackupObOperator(cluster.getClusterId())).isSameAs(operator);
    }

    @Test
    void unreachableClusterFailsThenFailsFastWithoutConnecting() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int closedPort;
        // Binding port 0 picks a free loopback port; closing the probe leaves the port unbound, so
        // a connect to it is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, loopback)) {
            closedPort = probe.getLocalPort();
        }
        StandInCluster cluster = cluster(closedPort);

        // The first call tries the refused port and must surface OB_CLUSTER_CONNECT_FAILED.
        assertConnectFailed(() -> factory.createBackupObOperator(cluster.getClusterId()));

        // The port now listens: a second connection attempt would show up here.
        try (ServerSocket listener = new ServerSocket(closedPort, 1, loopback)) {
            // accept waits at most 500 ms, so the check below ends quickly when no client arrived.
            listener.setSoTimeout(500);
            assertConnectFailed(() -> factory.createBackupObOperator(cluster.getClusterId()));
            // A SocketTimeoutException means nothing connected during the second factory call; a
            // pending connection from a retry would have been accepted instead.
            assertThatThrownBy(listener::accept).isInstanceOf(SocketTimeoutException.class);
        }
    }

    private StandInCluster cluster(int sqlPort) {
        StandInCluster cluster = new StandInCluster(jdbcTemplate, sqlPort);
        clusters.add(cluster);
        return cluster;
    }

    /**
     * Passes only for an UnexpectedException whose error code is OB_CLUSTER_CONNECT_FAILED; any
     * other type or code fails the test.
     */
    private static void assertConnectFailed(ThrowingCallable call) {
        assertThatThrownBy(call).isInstanceOfSatisfying(UnexpectedException.class,
                e -> assertThat(e.getErrorCode()).isEqualTo(ErrorCodes.OB_CLUSTER_CONNECT_FAILED));
    }
}
