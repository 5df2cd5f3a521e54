/*
 * Calls BackupCommonServiceImpl.testStorageConfig for the backup purpose with an empty
 * ObBackupObject and checks how a failed test is reported. For file storage, a host row is added
 * whose agent is a StandInAgent. A failure on a missing directory must name the host list and the
 * file URL. For S3, no host list is given and the endpoint is a port that was just closed. That
 * failure must name this host's local IP and the S3 URL. Both failures are an UnexpectedException
 * with BACKUP_CONFIG_STORAGE_TEST_FAIL.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInAgent;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.S3AccessKey;
import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Testing a storage before it is used: file storage through a host whose agent is the agent stand-in
 * (stubs/agent/agent_stub.py), which checks write access as the host user "admin" (.ci/run makes it), and S3
 * storage with neither cluster nor hosts, tested from this host (the S3 client's retries against the closed
 * port take about 3 seconds).
 */
@SpringBootTest
class TestStorageConfigTest {

    @Autowired
    private BackupCommonServiceImpl backupCommonService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @TempDir
    Path dir;

    @Test
    void fileStorageThroughAHostPassesOnAnExistingDirectoryAndFailsOnAMissingOneNamingTheHost() throws Exception {
        try (StandInAgent agent = new StandInAgent(null)) {
            // The agent's port makes the publish_ports string unique to this run, so the row can
            // be found by it.
            String ports = agent.getPort() + ",1";
            jdbcTemplate.update("INSERT INTO host (inner_ip_address, publish_ports) VALUES ('127.0.0.1', ?)", ports);
            // A plain update returns no generated id, so the id is read back by the unique ports
            // string.
            long hostId = jdbcTemplate.queryForObject("SELECT id FROM host WHERE publish_ports = ?", Long.class, ports);
            Path existing = Files.createDirectory(dir.resolve("existing"));
            // The directory is opened to every user because the write check runs as the host user,
            // not as the test's user.
            Files.setPosixFilePermissions(existing, PosixFilePermissions.fromString("rwxrwxrwx"));
            String missing = dir.resolve("missing").toString();
            try {
                // An existing writable directory must pass without an exception.
                test(file(existing.toString()), List.of(hostId));
                assertThatThrownBy(() -> test(file(missing), List.of(hostId)))
                        .isInstanceOfSatisfying(UnexpectedException.class, e -> {
                            assertThat(e.getErrorCode()).isEqualTo(ErrorCodes.BACKUP_CONFIG_STORAGE_TEST_FAIL);
                            assertThat(e.getArgs()).containsExactly("hostIpList:127.0.0.1", "file://" + missing);
                        });
            } finally {
                // The host row is deleted while the agent is still open; try-with-resources closes
                // the agent afterwards.
                jdbcTemplate.update("DELETE FROM host WHERE id = ?", hostId);
            }
        }
    }

    @Test
    void s3StorageTestedFromThisHostFailsNamingThisHostAndTheUrl() throws Exception {
        int closedPort;
        // Binding to port 0 gets a free port. Closing the socket then leaves the port so that
        // connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The random suffix is used in the bucket, key and secret, so the asserted URL belongs to
        // this run.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        ObBackupStorageBaseInfo s3 = ObBackupStorageBaseInfo.builder()
                .backupStorageType(BackupStorageType.BACKUP_STORAGE_S3).storageUrl("archive-" + suffix + "/daily")
                .s3AccessKey(new S3AccessKey(null, "http://127.0.0.1:" + closedPort, "key-" + suffix,
                        "secret-" + suffix))
                .build();

        // A null host list makes the test run from this host, which is reported as ocp: followed
        // by the local IP.
        assertThatThrownBy(() -> test(s3, null)).isInstanceOfSatisfying(UnexpectedException.class, e -> {
            assertThat(e.getErrorCode()).isEqualTo(ErrorCodes.BACKUP_CONFIG_STORAGE_TEST_FAIL);
            assertThat(e.getArgs()).containsExactly("ocp:" + HostUtils.getLocalIp(), "s3://archive-" + suffix + "/daily");
        });
    }

    private void test(ObBackupStorageBaseInfo storage, List<Long> hostIdList) {
        // The empty ObBackupObject ties the storage test to no cluster or tenant.
        backupCommonService.testStorageConfig(new ObBackupObject(), BackupPurposeType.BACKUP, storage, hostIdList);
    }

    private static ObBackupStorageBaseInfo file(String url) {
        return ObBackupStorageBaseInfo.builder().backupStorageType(BackupStorageType.BACKUP_STORAGE_FILE)
                .storageUrl(url).build();
    }
}
