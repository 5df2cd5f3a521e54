package com.veldevel.ocp.backup.internal.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInAgent;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.executor.model.backup.ListPhysicalFileMode;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.s3.enums.Protocol;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/**
 * The file work of backups on a host, each kind once through BackupHostOperationService against the
 * agent stand-in (stubs/agent/agent_stub.py) on a loopback port, checked on disk. The methods that act
 * on the fixed agent install path are left out, since they would write outside a temp directory.
 */
@SpringBootTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BackupHostOperationServiceTest {

    /**
     * The JVM's own user, passed for dumps and permission checks so that they act as the owner of
     * the files the test wrote.
     */
    private static final String RUN_USER = System.getProperty("user.name");

    @Autowired
    private BackupHostOperationService backupHostOperationService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @TempDir
    static Path root;

    private Path dir;
    private StandInAgent agent;
    private long hostId;

    @BeforeAll
    void startAgent() throws Exception {
        agent = new StandInAgent(root);
        int port = agent.getPort();
        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO host (inner_ip_address, publish_ports) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
            statement.setString(1, "127.0.0.1");
            statement.setString(2, port + ",1");
            return statement;
        }, keyHolder);
        // Every service call below names the host by this generated id, and stopAgent removes the
        // row by it.
        hostId = keyHolder.getKey().longValue();
    }

    @AfterAll
    void stopAgent() {
        jdbcTemplate.update("DELETE FROM host WHERE id = ?", hostId);
        // agent stays null when StandInAgent failed in startAgent.
        if (agent != null) {
            agent.close();
        }
    }

    @BeforeEach
    void newDirectory() throws IOException {
        // A fresh directory per test keeps each test's files out of the other tests' listings and
        // sizes.
        dir = Files.createTempDirectory(root, "case");
    }

    @Test
    void listsTheDirectoriesOfFileStorage() throws IOException {
        Files.createDirectories(dir.resolve("a/b"));
        Files.writeString(dir.resolve("a/f"), "x");
        // Only directories are expected, each with a trailing slash and at any depth: a and a/b
        // are listed, but the file a/f is not.
        assertThat(backupHostOperationService.listPhysicalBackupFiles(hostId, nfs(), "file://" + dir,
                ListPhysicalFileMode.ALL)).containsExactlyInAnyOrder(dir.resolve("a") + "/",
                        dir.resolve("a/b") + "/");
    }

    @Test
    void computesTheSizeOfAFileStoragePath() throws IOException {
        Files.writeString(dir.resolve("one"), "abc");
        Files.writeString(dir.resolve("two"), "defg");
        // The two files add up to 3 + 4 = 7 bytes; file storage passes no endpoint.
        assertThat(backupHostOperationService.computeBackupFileSize(hostId, BackupStorageType.BACKUP_STORAGE_FILE,
                null, new ObjectStorageAccessKey(), dir.toString())).isEqualTo(7L);
    }

    @Test
    void cleansABackupSetOnFileStorage() throws IOException {
        Path backupSet = Files.createDirectories(dir.resolve("backup_set_1"));
        Files.writeString(backupSet.resolve("data"), "x");
        // File storage paths go relative to the agent's file backup root, as PhysicalBackupFileCleaner sends them.
        assertThat(backupHostOperationService.cleanPhysicalBackupFile(hostId, nfs(), "/" + root.relativize(backupSet)))
                .isTrue();
        // The backup set directory is removed together with the file inside it.
        assertThat(backupSet).doesNotExist();
    }

    @Test
    void dumpsABackupFileAndChecksItsExistence() throws IOException {
        Path file = Files.writeString(dir.resolve("backup_info"), "[backup_info]\nstatus: COMPLETED\n");
        BackupStorageConnectInfo connectInfo = BackupStorageConnectInfo.nfs("file://" + dir);
        ObPath obPath = new ObPath(dir.toString());
        // The dump returns the file's text unchanged, and the check on a missing file reports
        // 'exist: false' instead of failing.
        assertThat(backupHostOperationService.dumpBackupFile(hostId, obPath, RUN_USER, connectInfo,
                "file://" + file)).isEqualTo("[backup_info]\nstatus: COMPLETED\n");
        assertThat(backupHostOperationService.dumpBackupFileCheck(hostId, obPath, RUN_USER, connectInfo,
                "file://" + dir.resolve("missing"))).contains("exist: false");
    }

    @Test
    void testsFileStorageByWritingBelowThePath() {
        Path target = dir.resolve("probe");
        // The test passes only if the probe directory is left behind and empty.
        assertThat(backupHostOperationService.testBackupStorage(hostId, nfs(), "file://" + target)).isTrue();
        assertThat(target).isEmptyDirectory();
    }

    @Test
    void checksDirectoryPermissionAndCountsOnlyHasPermissionAsTrue() {
        // An existing writable directory passes, and a missing one gives false rather than an
        // error.
        assertThat(backupHostOperationService.checkDirectoryPermission(hostId, dir.toString(), RUN_USER,
                HostDirectoryPermission.ACCESS_WRITE)).isTrue();
        assertThat(backupHostOperationService.checkDirectoryPermission(hostId, dir.resolve("missing").toString(),
                RUN_USER, HostDirectoryPermission.ACCESS_WRITE)).isFalse();
    }

    @Test
    void cleansOnlyExpiredBackupData() throws IOException {
        Path expired = Files.writeString(dir.resolve("expired.log"), "old");
        // This file is dated ten days back while recent.log keeps the current time; with the
        // argument 5, only the old file is expected to go.
        Files.setLastModifiedTime(expired, FileTime.from(Instant.now().minus(10, ChronoUnit.DAYS)));
        Path recent = Files.writeString(dir.resolve("recent.log"), "new");
        backupHostOperationService.cleanBackupData(hostId, dir.toString(), 5);
        assertThat(expired).doesNotExist();
        assertThat(recent).exists();
    }

    @Test
    void takesTheProtocolFromTheEndpointScheme() {
        assertThat(backupHostOperationService.getProtocol("https://s3.example.com")).isEqualTo(Protocol.HTTPS);
        // The scheme is matched regardless of case.
        assertThat(backupHostOperationService.getProtocol("HTTP://s3.example.com")).isEqualTo(Protocol.HTTP);
        // Without a scheme the setting ocp.backup.storage.sdk-https decides, HTTPS by default.
        assertThat(backupHostOperationService.getProtocol("s3.example.com")).isEqualTo(Protocol.HTTPS);
    }

    /**
     * File storage connect info whose uri is this test's directory, built anew on each call.
     */
    private RemoteBackupStorageConnectInfo nfs() {
        RemoteBackupStorageConnectInfo connectInfo = new RemoteBackupStorageConnectInfo();
        connectInfo.setStorageType(BackupStorageType.BACKUP_STORAGE_FILE);
        connectInfo.setUri("file://" + dir);
        return connectInfo;
    }
}
