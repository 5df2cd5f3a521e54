/*
 * Runs two releaseMachines calls against one backup_restore_service row that holds two online
 * hosts. The calls are ordered so that the outer transaction reads the row before a release on
 * another thread finishes. Host and service rows are inserted with StandInCluster.insert to get
 * their generated ids. They are removed in finally whatever the outcome.
 */
package com.veldevel.ocp.backup.internal.operation;

import static com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster.insert;
import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.backup.enums.AgentStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.internal.operation.model.AgentMachineInfo;
import com.veldevel.ocp.backup.model.dto.BackupHostInfo;
import com.veldevel.ocp.common.json.JsonUtils;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Two hosts of an agent service released at once: the release whose transaction read the service row before
 * the other release committed retries on the committed row, so both hosts leave the service.
 */
@SpringBootTest
class BackupAgentOpsServiceTest {

    @Autowired
    private BackupAgentOpsService backupAgentOpsService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Test
    void releasingTwoHostsAtOnceLeavesTheServiceWithoutHosts() {
        long first = insert(jdbcTemplate, "INSERT INTO host (inner_ip_address) VALUES ('127.0.0.1')");
        long second = insert(jdbcTemplate, "INSERT INTO host (inner_ip_address) VALUES ('127.0.0.1')");
        // host_info_json_array starts as the JSON of two BackupHostInfo entries, one per host,
        // both ONLINE.
        long serviceId = insert(jdbcTemplate, "INSERT INTO backup_restore_service (name, type, status,"
                + " host_info_json_array) VALUES ('release', 'BACKUP', 'RUNNING', ?)", JsonUtils.toJson(
                        List.of(new BackupHostInfo(first, AgentStatus.ONLINE),
                                new BackupHostInfo(second, AgentStatus.ONLINE))));
        String hosts = "SELECT host_info_json_array FROM backup_restore_service WHERE id = ?";
        try {
            transactionTemplate.executeWithoutResult(status -> {
                // This release reads the row in its transaction before the other release commits.
                jdbcTemplate.queryForObject(hosts, String.class, serviceId);
                // runAsync runs this release on a pool thread, outside the open outer transaction,
                // and join blocks until it has finished, so it completes before the release below
                // starts.
                CompletableFuture.runAsync(() -> backupAgentOpsService.releaseMachines(serviceId,
                        List.of(AgentMachineInfo.builder().hostId(second).agentType(AgentType.BACKUP).build()))).join();
                // This release is called while the outer transaction that already read the row is
                // still open.
                backupAgentOpsService.releaseMachines(serviceId,
                        List.of(AgentMachineInfo.builder().hostId(first).agentType(AgentType.BACKUP).build()));
            });

            // Read after the outer transaction has ended; "[]" means the JSON array holds neither
            // host.
            assertThat(jdbcTemplate.queryForObject(hosts, String.class, serviceId)).isEqualTo("[]");
        } finally {
            // Cleanup runs even when a release or the assertion throws.
            jdbcTemplate.update("DELETE FROM backup_restore_service WHERE id = ?", serviceId);
            jdbcTemplate.update("DELETE FROM host WHERE id IN (?, ?)", first, second);
        }
    }
}
