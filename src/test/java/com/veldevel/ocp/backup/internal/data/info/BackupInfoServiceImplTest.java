/*
 * Writes the backup info files of a pre-4.0 cluster to file storage under a temporary root. It
 * registers the cluster, and a host whose agent is a StandInAgent, in metadb. It then parses the
 * files with BackupInfoServiceImpl.parseObClusterBackupInfo through a physical BackupInfoManager.
 * For each given tenant id, parse writes one full data backup and one log round. It gets connect
 * info over that host from BackupStorageConnectManager and the manager from
 * BackupInfoManagerFactory. Its finally block closes the agent and deletes the metadb rows it
 * added. The tests check where each tenant's full backups land: tenant 1's at cluster dimension,
 * other tenants' at tenant dimension, in the seven-day, months and years views.
 */
package com.veldevel.ocp.backup.internal.data.info;

import static com.veldevel.ocp.backup.internal.obsdk.factory.StandInCluster.insert;
import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.backup.core.data.info.BackupInfoManager;
import com.veldevel.backup.core.data.info.PhysicalBackupInfoManager;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.ObQueryTimeScopeType;
import com.veldevel.ocp.backup.enums.ObRecoverableSectionItemType;
import com.veldevel.ocp.backup.internal.BackupInfoManagerFactory;
import com.veldevel.ocp.backup.internal.obsdk.factory.StandInAgent;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConnectManager;
import com.veldevel.ocp.backup.model.MonthsRecoverableStatics;
import com.veldevel.ocp.backup.model.ObRecoverableInfoAggregation;
import com.veldevel.ocp.backup.model.ObRecoverableSectionItem;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.response.ObClusterBackupInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The recoverable view of a pre-4.0 cluster read from its backup files on file storage, dumped through
 * the agent stand-in (stubs/agent/agent_stub.py): the sys tenant's data backups are the cluster's, every
 * other tenant's are its own, in the months and years views too.
 */
@SpringBootTest
class BackupInfoServiceImplTest {

    @Autowired
    private BackupInfoServiceImpl backupInfoService;

    @Autowired
    private BackupInfoManagerFactory backupInfoManagerFactory;

    @Autowired
    private BackupStorageConnectManager backupStorageConnectManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * A fresh root serves each test as both the storage URL and the cluster's home path.
     */
    @TempDir
    Path root;

    @Test
    void preV4DataBackupsOfTheSysTenantAreClusterLevelAndOfOtherTenantsTenantLevel() throws Exception {
        // Tenant 1's backup goes into the cluster aggregation, so tenant 1001 is the only tenant
        // info reported.
        ObClusterBackupInfo info = parse(QueryTimeScope.defaultScope(null), 1, 1001);

        assertThat(fullDataBackupDimensions(info.getObRecoverableInfoAggregation()))
                .containsExactly(BackupDimension.CLUSTER);
        // The cluster aggregation has exactly one full backup (CLUSTER), and the single tenant has
        // exactly one (TENANT). So no backup is counted at both levels.
        assertThat(info.getTenantBackupInfos()).singleElement().satisfies(tenant -> {
            assertThat(tenant.getObTenantId()).isEqualTo(1001L);
            assertThat(fullDataBackupDimensions(tenant.getObRecoverableInfoAggregation()))
                    .containsExactly(BackupDimension.TENANT);
        });
    }

    @Test
    void monthsAndYearsViewsCountTheClusterBackupOnceAndLeaveTenantCountsAlone() throws Exception {
        // The default scope is copied and switched to MONTHS, so only the latest months
        // aggregation is examined here.
        QueryTimeScope months = QueryTimeScope.defaultScope(null);
        months.setQueryTimeScopeType(ObQueryTimeScopeType.MONTHS);
        ObClusterBackupInfo monthsInfo = parse(months, 1, 1001, 1002);
        // The items are flattened across every day of the months view. Only tenant 1's backup may
        // appear in the cluster aggregation, and only once. With tenants 1001 and 1002 also
        // present, any tenant-level leak would add TENANT entries.
        assertThat(monthsInfo.getObRecoverableInfoAggregation().getLatestMonthsAggregation()
                .getDayFormatAndRecoverableItems().values().stream().flatMap(List::stream)
                .filter(item -> item.getObRecoverableSectionItemType() == ObRecoverableSectionItemType.FULL_DATA_BACKUP)
                .map(ObRecoverableSectionItem::getBackupDimension)).containsExactly(BackupDimension.CLUSTER);

        QueryTimeScope years = QueryTimeScope.defaultScope(null);
        years.setQueryTimeScopeType(ObQueryTimeScopeType.YEARS);
        ObClusterBackupInfo yearsInfo = parse(years, 1, 1001, 1002);
        // Each of the two other tenants sums to exactly one data backup version over all months.
        // That means their counts do not include the cluster-level backup.
        assertThat(yearsInfo.getTenantBackupInfos()).hasSize(2).allSatisfy(tenant -> assertThat(
                tenant.getObRecoverableInfoAggregation().getLatestYearsAggregation().getMonthFormatAndRecoverableStatics()
                        .values().stream().mapToLong(MonthsRecoverableStatics::getDataBackupVersionNums).sum())
                .isEqualTo(1L));
    }

    /**
     * Writes the backup files of a cluster whose tenants each have one full backup and logs around it,
     * registers the cluster with a host running the agent stand-in that dumps them, and parses them.
     */
    private ObClusterBackupInfo parse(QueryTimeScope scope, long... tenantIds) throws Exception {
        // A random suffix keeps this run's cluster and host names apart from other runs in the
        // shared metadb.
        String name = "t-info-" + UUID.randomUUID().toString().substring(0, 8);
        // The id is random and also forms part of the directory path and of the host_service name
        // below.
        long obClusterId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 2_000_000_000L);
        // The backup files carry microsecond fields (the _us keys), so all times are computed in
        // microseconds.
        long nowUs = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
        long hourUs = TimeUnit.HOURS.toMicros(1);
        // The path is root/name/obClusterId/incarnation_1, under the same root that is given as
        // the storage URL.
        Path dir = Files.createDirectories(root.resolve(name + "/" + obClusterId + "/incarnation_1"));
        StringBuilder names = new StringBuilder();
        StringBuilder data = new StringBuilder();
        StringBuilder clog = new StringBuilder();
        for (long tenantId : tenantIds) {
            // Each tenant gets its own section in each of the three files, written with the
            // platform line separator.
            names.append(String.format("[tenant_%d]%ntenant_id: %d%ntenant_name: t%d%n", tenantId, tenantId, tenantId));
            // The full backup's snapshot is two hours before now. For example, with now at 10:00,
            // the snapshot is at 08:00.
            data.append(String.format("[backup_%d]%ntenant_id: %d%nbackup_set_id: 1%nbackup_type: full%nresult: 0%n"
                    + "snapshot_version_us: %d%n", tenantId, tenantId, nowUs - 2 * hourUs));
            // The log round runs from three hours ago to one hour ago. In the example above, that
            // is 07:00 to 09:00, so the 08:00 snapshot lies inside it.
            clog.append(String.format("[clog_%d]%ntenant_id: %d%nround_id: 1%nstart_ts_us: %d%ncheckpoint_ts_us: %d%n",
                    tenantId, tenantId, nowUs - 3 * hourUs, nowUs - hourUs));
        }
        Files.writeString(dir.resolve("tenant_name_info"), names);
        Files.writeString(dir.resolve("cluster_data_backup_info"), data);
        Files.writeString(dir.resolve("cluster_clog_backup_info"), clog);

        StandInAgent agent = new StandInAgent(null);
        // The agent's own port is written into the host row so connections reach this agent.
        int port = agent.getPort();
        // The cluster is registered, and its host runs the agent that dumps the files.
        long clusterId = insert(jdbcTemplate,
                "INSERT INTO ob_cluster (name, ob_cluster_id, ob_version, type, status)"
                + " VALUES (?, ?, '3.2.4.0', 'PRIMARY', 'RUNNING')", name, obClusterId);
        // The host's publish_ports string begins with the agent's port.
        long hostId = insert(jdbcTemplate,
                "INSERT INTO host (inner_ip_address, publish_ports) VALUES ('127.0.0.1', ?)", port + ",1");
        // Both rows above already exist, so the try begins here and the finally can always delete
        // them.
        try {
            // The cluster's home path is the temporary root, and its system user is the user
            // running the test.
            jdbcTemplate.update("INSERT INTO ob_cluster_attribute (cluster_id, operating_system_user, home_path)"
                    + " VALUES (?, ?, ?)", clusterId, System.getProperty("user.name"), root.toString());
            // The service name joins the cluster name and obClusterId, which links this host to
            // the cluster.
            jdbcTemplate.update("INSERT INTO host_service (host_id, type, name, version) VALUES (?, 'OB_CLUSTER', ?,"
                    + " '3.2.4.0')", hostId, name + ":" + obClusterId);
            // Builds connect info for file storage at the root, reached through the single host.
            BackupStorageConnectInfo connectInfo = backupStorageConnectManager.getRemoteMixedBackupConnectInfo(
                    Collections.singletonList(hostId), ObBackupStorageBaseInfo.builder()
                            .backupStorageType(BackupStorageType.BACKUP_STORAGE_FILE).storageUrl(root.toString()).build());
            BackupInfoManager manager = backupInfoManagerFactory.getPhysicalBackupInfoManager(connectInfo, name,
                    obClusterId);
            assertThat(manager).isInstanceOf(PhysicalBackupInfoManager.class);

            return backupInfoService.parseObClusterBackupInfo(manager,
                    new OcpBackupObject(obClusterId, name, null, null), scope, connectInfo);
        } finally {
            // Dependent rows are deleted before the rows they refer to: host_service before host,
            // and ob_cluster_attribute before ob_cluster.
            agent.close();
            jdbcTemplate.update("DELETE FROM host_service WHERE host_id = ?", hostId);
            jdbcTemplate.update("DELETE FROM host WHERE id = ?", hostId);
            jdbcTemplate.update("DELETE FROM ob_cluster_attribute WHERE cluster_id = ?", clusterId);
            jdbcTemplate.update("DELETE FROM ob_cluster WHERE id = ?", clusterId);
        }
    }

    /**
     * Collects the backup dimension of each full data backup item in the latest seven days
     * aggregation.
     */
    private static List<BackupDimension> fullDataBackupDimensions(ObRecoverableInfoAggregation aggregation) {
        return aggregation.getLatestSevenDaysAggregation().getObRecoverableSectionItems().stream()
                .filter(item -> item.getObRecoverableSectionItemType() == ObRecoverableSectionItemType.FULL_DATA_BACKUP)
                .map(ObRecoverableSectionItem::getBackupDimension)
                .toList();
    }
}
