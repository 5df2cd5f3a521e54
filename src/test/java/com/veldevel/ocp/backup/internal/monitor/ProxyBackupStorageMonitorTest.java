/*
 * Builds a tenant-level logical backup strategy on S3 and asks the monitor for its collect items.
 * Through the provider, it turns those items into storage items whose metric labels say what each
 * published line is about. Lines are published under the provider's exporter job with these
 * labels, and one under another tenant's labels, then the monitor's trend query must return
 * exactly this tenant's points. A random cluster id keeps the test's lines apart from other data,
 * and the cleanup after each test removes them by that id.
 */
package com.veldevel.ocp.backup.internal.monitor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.ObStorageMonitorObjectType;
import com.veldevel.ocp.backup.internal.enums.BackupCollectType;
import com.veldevel.ocp.backup.internal.monitor.storage.BackupCollectInfoProvider;
import com.veldevel.ocp.backup.internal.monitor.storage.model.StorageItem;
import com.veldevel.ocp.backup.model.BackupCollectItem;
import com.veldevel.ocp.backup.model.BackupStorageCollectInfo;
import com.veldevel.ocp.backup.model.BackupStorageTrend;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObStorageTrendItem;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The storage trend job: what the capacity exporter publishes is what the trend query reads back.
 */
@SpringBootTest
class ProxyBackupStorageMonitorTest {

    @Autowired
    private ProxyBackupStorageMonitor proxyBackupStorageMonitor;

    @Autowired
    private BackupCollectInfoProvider backupCollectInfoProvider;

    @Autowired
    private OcpMetricPublishService metricPublishService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * A 13-digit random id appears in the labels as "cluster_id", which the cleanup matches.
     */
    private final long clusterId = ThreadLocalRandom.current().nextLong(1_000_000_000_000L, 9_000_000_000_000L);

    @AfterEach
    void deleteMetricLines() {
        // Labels are stored as JSON with the cluster id as a quoted string.
        jdbcTemplate.update("DELETE FROM ocp_metric_data WHERE labels LIKE ?", "%\"cluster_id\":\"" + clusterId + "\"%");
    }

    /**
     * Lines carrying the provider's labels for a tenant's log directory come back as that tenant's
     * log and total trends, one point per hour newest first; another tenant's line is left out.
     */
    @Test
    void publishedStorageLinesAreReadBackAsTenantTrend() {
        OcpBackupStrategy strategy = OcpBackupStrategy.builder()
                .clusterId(clusterId).obClusterId(clusterId + 1).clusterName("cluster" + clusterId)
                .backupDimension(BackupDimension.TENANT).obTenantId(1002L).tenantName("t1")
                .backupMode(BackupMode.LOGICAL_BACKUP)
                .obBackupServiceStorageConfig(ObBackupServiceStorageConfig.builder()
                        .obBackupStorageBaseInfo(ObBackupStorageBaseInfo.builder()
                                .backupStorageType(BackupStorageType.BACKUP_STORAGE_S3)
                                .storageUrl("bucket/trend/").build())
                        .build())
                .build();
        OcpBackupObject backupObject = strategy.buildBackupObject();
        // The first collect item's directory is the one expected on every trend point below.
        List<BackupCollectItem> collectItems = proxyBackupStorageMonitor.buildCollectItemList(backupObject, strategy,
                BackupCollectType.BACKUP_COLLECT);
        BackupStorageCollectInfo collectInfo = BackupStorageCollectInfo.builder()
                .ocpBackupObject(backupObject).backupStorageType(BackupStorageType.BACKUP_STORAGE_S3)
                .collectItemList(collectItems).hostList(List.of()).build();
        // convertStorage is private, and the injected bean may be a Spring proxy, so AopTestUtils
        // unwraps it before reflection calls the method; one collect item yields one storage item.
        List<StorageItem> storageItems = ReflectionTestUtils.invokeMethod(
                (Object) AopTestUtils.getUltimateTargetObject(backupCollectInfoProvider), "convertStorage", collectInfo);
        assertThat(storageItems).hasSize(1);
        MetricLabels labels = storageItems.get(0).getMetricLabels();
        // A copy of the labels that differs only in ob_tenant_id 1004, standing for another
        // tenant.
        MetricLabels otherTenant = new MetricLabels();
        otherTenant.putAll(labels);
        otherTenant.put("ob_tenant_id", "1004");

        // The current time cut down to a whole hour, minus three hours. At 10:25 this gives 07:00;
        // lines then go in at 07:10 (100) and 08:10 (250), and the other tenant's at 07:10.
        long hour = Instant.now().getEpochSecond() / 3600 * 3600 - 3 * 3600;
        String job = backupCollectInfoProvider.getInnerExporterInfo().getJobName();
        metricPublishService.publishMinute(new MetricLine(job, labels, 100, hour + 600));
        metricPublishService.publishMinute(new MetricLine(job, labels, 250, hour + 3600 + 600));
        metricPublishService.publishMinute(new MetricLine(job, otherTenant, 9999, hour + 600));

        // The range starts an hour before the first line, at 06:00 in the example, and ends now,
        // so both lines fall inside it.
        BackupStorageTrend trend = proxyBackupStorageMonitor.queryBackupStorageTrend(backupObject, strategy,
                OffsetDateTime.ofInstant(Instant.ofEpochSecond(hour - 3600), ZoneOffset.UTC), OffsetDateTime.now());

        String directory = collectItems.get(0).getDirectory();
        // Points arrive newest first, stamped at the start of their hour in milliseconds, so 07:10
        // becomes 07:00. The other tenant's 9999 is not among them.
        assertThat(trend.getLogTrend())
                .extracting(ObStorageTrendItem::getCollectTime, ObStorageTrendItem::getValue,
                        ObStorageTrendItem::getObStorageMonitorObjectType, ObStorageTrendItem::getDirectory)
                .containsExactly(
                        tuple(new Timestamp((hour + 3600) * 1000), 250.0, ObStorageMonitorObjectType.LOG_BACKUP, directory),
                        tuple(new Timestamp(hour * 1000), 100.0, ObStorageMonitorObjectType.LOG_BACKUP, directory));
        // Only log lines were published, so the total trend has the same values and the data trend
        // is empty.
        assertThat(trend.getTotalTrend()).extracting(ObStorageTrendItem::getValue).containsExactly(250.0, 100.0);
        assertThat(trend.getDataTrend()).isEmpty();
    }
}
