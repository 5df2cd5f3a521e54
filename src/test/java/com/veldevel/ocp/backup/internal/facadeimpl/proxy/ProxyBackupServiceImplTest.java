/*
 * Turns a StandInCluster into a registered pre-4.0 cluster whose host points at a StandInAgent
 * port, and adds the host service, cluster attribute and backup_strategy rows the cleaner reads.
 * It then writes a backup tree with its metadata files under a per-cluster directory, runs
 * cleanBackupFile, and checks which set and log directories remain. The agent closes when its try
 * block ends; the finally block then removes the tree and the added rows whether or not the
 * assertions passed.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.proxy;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.backup.internal.obsdk.factory.StandInAgent;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster;
import com.veldevel.ocp.backup.model.ObBackupObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Cleaning the files of a pre-4.0 cluster's backups on file storage, through the agent stand-in
 * (stubs/agent/agent_stub.py): the files are listed and removed on this machine, below /obbackup,
 * where the cleaner accepts file storage.
 */
@SpringBootTest
class ProxyBackupServiceImplTest {

    @Autowired
    private ProxyBackupServiceImpl proxyBackupService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void cleanKeepingTheLatestRemovesBackupSetsAndLogsDatedBeforeTheLatestFullBackup() throws Exception {
        StandInCluster cluster = new StandInCluster(jdbcTemplate, StandInCluster.STAND_IN_PORT);
        long clusterId = cluster.getClusterId();
        String name = cluster.getName();
        // queryForObject needs exactly one ob_server row for the cluster; zero or several rows
        // make it throw before any setup runs.
        long hostId = jdbcTemplate.queryForObject("SELECT host_id FROM ob_server WHERE cluster_id = ?", Long.class,
                clusterId);
        // The cluster name keeps each run's files apart, and the finally block deletes the whole
        // directory recursively.
        Path storage = Paths.get("/obbackup", name);
        try (StandInAgent agent = new StandInAgent(null)) {
            int port = agent.getPort();
            // A registered pre-4.0 cluster whose host runs the agent, and its strategy on file storage.
            jdbcTemplate.update("UPDATE ob_cluster SET ob_version = '3.2.4.0', ob_cluster_id = ? WHERE id = ?",
                    clusterId, clusterId);
            // The agent's port leads the port list; for example, port 41234 is stored as
            // "41234,1".
            jdbcTemplate.update("UPDATE host SET publish_ports = ? WHERE id = ?", port + ",1", hostId);
            // The service name joins the cluster name and id with a colon.
            jdbcTemplate.update("INSERT INTO host_service (host_id, type, name) VALUES (?, 'OB_CLUSTER', ?)", hostId,
                    name + ":" + clusterId);
            // The operating-system user is the user running this JVM, with /tmp as the home path.
            jdbcTemplate.update("INSERT INTO ob_cluster_attribute (cluster_id, operating_system_user, home_path)"
                    + " VALUES (?, ?, '/tmp')", clusterId, System.getProperty("user.name"));
            // The strategy points a file-type storage at the storage path, so the cleaner reads
            // and deletes files below it.
            jdbcTemplate.update("INSERT INTO backup_strategy (cluster_id, ob_cluster_id, ob_cluster_name,"
                    + " backup_dimension, type, backup_mode, storage_config_json, schedule_period_mode,"
                    + " is_backup_schedule_enabled, backup_schedule_trigger_time, schedule_date_mode_json,"
                    + " is_log_backup_enabled, is_clean_data_enabled) VALUES (?, ?, ?, 'CLUSTER', 'backup',"
                    + " 'PHYSICAL_BACKUP', ?, 'WEEK', 1, '02:00:00', '{}', 1, 0)", clusterId, clusterId, name,
                    "{\"obBackupStorageBaseInfo\":{\"backupStorageType\":\"BACKUP_STORAGE_FILE\",\"storageUrl\":\""
                            + storage + "\"}}");
            // Sets 1 (2024-01-01) and 2 (2024-01-05) are full backups of the cluster, so set 2 is the latest.
            Path backups = storage.resolve(name + "/" + clusterId + "/incarnation_1");
            // Maps tenant 1002 to t1; 1002 is the directory the set and log folders are written
            // under.
            write(backups.resolve("tenant_name_info"), "[t1]\ntenant_id: 1002\ntenant_name: t1\n");
            // Both sets are full backups with result 0. Set 2 starts four days after set 1, which
            // makes it the latest full backup.
            write(backups.resolve("cluster_data_backup_info"), "[s1]\ntenant_id: 1\nbackup_set_id: 1\n"
                    + "backup_type: full\nresult: 0\nstart_time_us: " + noonMicros(1) + "\n[s2]\ntenant_id: 1\n"
                    + "backup_set_id: 2\nbackup_type: full\nresult: 0\nstart_time_us: " + noonMicros(5) + "\n");
            // The date suffix of each folder places set 1 and log round 1 before set 2, so those
            // two are the ones to go.
            for (String dir : new String[] {"data/backup_set_1_20240101", "data/backup_set_2_20240105",
                "clog/1_20240101", "clog/2_20240105"}) {
                // Each folder gets one file, so a survivor is checked by its file and a removed
                // folder by the folder itself.
                write(backups.resolve("1002/" + dir + "/file"), "x");
            }

            proxyBackupService.cleanBackupFile(new ObBackupObject(clusterId), null);

            // The whole set 1 folder must be gone, not just emptied.
            assertThat(backups.resolve("1002/data/backup_set_1_20240101")).doesNotExist();
            assertThat(backups.resolve("1002/clog/1_20240101")).doesNotExist();
            assertThat(backups.resolve("1002/data/backup_set_2_20240105/file")).exists();
            assertThat(backups.resolve("1002/clog/2_20240105/file")).exists();
        } finally {
            FileUtils.deleteDirectory(storage.toFile());
            jdbcTemplate.update("DELETE FROM backup_strategy WHERE cluster_id = ?", clusterId);
            jdbcTemplate.update("DELETE FROM ob_cluster_attribute WHERE cluster_id = ?", clusterId);
            jdbcTemplate.update("DELETE FROM host_service WHERE host_id = ?", hostId);
            cluster.delete();
        }
    }

    /**
     * Local noon in the system time zone, as epoch milliseconds times 1000, so the microsecond
     * value ends in three zeros. Days 1 and 5 come out 345_600_000_000 apart when the zone offset
     * is the same on both days.
     */
    private static long noonMicros(int dayOfJanuary2024) {
        return LocalDate.of(2024, 1, dayOfJanuary2024).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
                .toEpochMilli() * 1000;
    }

    private static void write(Path file, String content) throws IOException {
        // Creates any missing parent folders and does nothing for ones that already exist.
        Files.createDirectories(file.getParent());
        // Overwrites an existing file and writes the text as UTF-8.
        Files.writeString(file, content);
    }
}
