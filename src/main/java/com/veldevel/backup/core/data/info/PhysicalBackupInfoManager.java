/*
 * Reads the cluster-level layout from three files that each cover the whole cluster, dumping them
 * through the dumper and parsing the text with PhysicalBackupFileParser. Records are taken per
 * section, and each section is one tenant entry, so records outside any section are ignored.
 * Tenants are picked by comparing a section's "tenant_id" text with the decimal text of the
 * requested id. Times stored in microseconds are turned into nanoseconds or Instants. A missing
 * name or data file gives empty results, while a missing log file throws.
 */
package com.veldevel.backup.core.data.info;

import com.veldevel.backup.core.constants.BackupConstants;
import com.veldevel.backup.core.data.file.IBackupFileDumper;
import com.veldevel.backup.core.data.file.IBackupFileManager;
import com.veldevel.backup.core.data.file.PhysicalBackupFileParser;
import com.veldevel.backup.core.data.model.DataBackupVersionInfo;
import com.veldevel.backup.core.data.model.DumpedInfoFile;
import com.veldevel.backup.core.data.model.LogBackupVersionListInfo;
import com.veldevel.backup.core.data.model.TenantNameInfo;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Reads physical backups in the cluster-level layout of clusters before 4.0. Everything lives
 * under the cluster path "&lt;cluster name&gt;/&lt;ob cluster id&gt;/incarnation_1", in three
 * files read through the dumper:
 * <ul>
 * <li>"tenant_name_info": one section per tenant name with "tenant_id", "tenant_name" and
 * "create_time_us";</li>
 * <li>"cluster_data_backup_info": one section per tenant of each backup set with "tenant_id",
 * "backup_set_id", "backup_type" (full/inc), "prev_full_backup_set_id", "result" (0 on success),
 * "start_time_us", "snapshot_version_us" and "end_time_us"; the sys tenant's sections are the
 * cluster-level backups;</li>
 * <li>"cluster_clog_backup_info": one section per tenant of each archive round with "tenant_id",
 * "round_id", "start_ts_us" and "checkpoint_ts_us".</li>
 * </ul>
 */
@Slf4j
public class PhysicalBackupInfoManager extends AbstractBackupInfoManager {

    private static final String TENANT_NAME_INFO = "tenant_name_info";
    private static final String CLUSTER_DATA_BACKUP_INFO = "cluster_data_backup_info";
    private static final String CLUSTER_CLOG_BACKUP_INFO = "cluster_clog_backup_info";

    private final IBackupFileDumper backupFileDumper;
    private final IBackupFileManager backupFileManager;

    public PhysicalBackupInfoManager(IBackupFileDumper backupFileDumper, IBackupFileManager backupFileManager) {
        this.backupFileDumper = backupFileDumper;
        this.backupFileManager = backupFileManager;
    }

    /**
     * Example: cluster "c1" with id 5 gives "c1/5/incarnation_1".
     */
    public Path getClusterPath(String clusterName, Long obClusterId) {
        return Paths.get(clusterName, String.valueOf(obClusterId), "incarnation_1");
    }

    /**
     * Empty when the destination holds no tenant name file for the cluster.
     */
    @Override
    public TenantNameInfo getTenantNameInfo(String clusterName, Long obClusterId,
            BackupStorageConnectInfo connectInfo) {
        Path path = getClusterPath(clusterName, obClusterId).resolve(TENANT_NAME_INFO);
        // A missing name file gives empty info instead of an exception.
        if (!backupFileManager.fileExists(connectInfo, path)) {
            log.info("no tenant name info, path={}", path);
            return TenantNameInfo.empty();
        }
        // Sections whose "tenant_id" is missing, blank or not all digits are dropped. An id of
        // digits too long for a long makes Long.valueOf throw.
        List<TenantNameInfo.TenantNameInfoItem> items = dump(connectInfo, path).getSections().stream()
                .map(DumpedInfoFile.Section::getRecords)
                .filter(records -> NumberUtils.isDigits(records.get("tenant_id")))
                .map(records -> TenantNameInfo.TenantNameInfoItem.builder()
                        .obTenantId(Long.valueOf(records.get("tenant_id")))
                        .tenantName(records.get("tenant_name"))
                        .createTime(microsToInstant(records.get("create_time_us")))
                        .build())
                .collect(Collectors.toList());
        // The items are copied into an ArrayList, because Collectors.toList makes no promise about
        // the list type.
        return new TenantNameInfo(new ArrayList<>(items));
    }

    /**
     * Each tenant with its newest name.
     */
    @Override
    public Map<String, String> getTenantIdNameMap(String clusterName, Long obClusterId,
            BackupStorageConnectInfo connectInfo) {
        Map<String, String> result = new LinkedHashMap<>();
        // The name stored for each id is the first item of its group after adjust(); which item
        // comes first is decided there.
        getTenantNameInfo(clusterName, obClusterId, connectInfo).adjust().convert2Map()
                .forEach((obTenantId, items) -> result.put(String.valueOf(obTenantId), items.get(0).getTenantName()));
        return result;
    }

    @Override
    public List<DataBackupVersionInfo> getDataBackupInfo(String clusterName, Long obClusterId,
            BackupStorageConnectInfo connectInfo) {
        // Cluster-level backups are the sys tenant's sections, read with the sys tenant id;
        // readDataBackups then reports their tenant id as null.
        return readDataBackups(clusterName, obClusterId, BackupConstants.SYS_TENANT_ID, connectInfo);
    }

    @Override
    public List<DataBackupVersionInfo> getDataBackupInfo(String clusterName, Long obClusterId, String tenantName,
            Long obTenantId, BackupStorageConnectInfo connectInfo) {
        // The tenant name is unused, because sections are matched by id alone.
        return readDataBackups(clusterName, obClusterId, obTenantId, connectInfo);
    }

    /**
     * Throws NoSuchFileException when the destination holds no log backup file for the cluster.
     */
    @Override
    public LogBackupVersionListInfo getLogBackupInfo(String clusterName, Long obClusterId, Long obTenantId,
            BackupStorageConnectInfo connectInfo) throws Exception {
        Path path = getClusterPath(clusterName, obClusterId).resolve(CLUSTER_CLOG_BACKUP_INFO);
        // In the base class's combined read, this exception fails the whole call as an
        // IllegalStateException.
        if (!backupFileManager.fileExists(connectInfo, path)) {
            throw new NoSuchFileException(path.toString());
        }
        LogBackupVersionListInfo result = new LogBackupVersionListInfo();
        // Each section of the tenant adds one interval, and missing values become 0. Microseconds
        // are multiplied by 1000, so a "start_ts_us" of 1500000 gives 1500000000 ns; TimeUnit
        // conversion caps at Long.MAX_VALUE instead of overflowing.
        dump(connectInfo, path).getSections().stream()
                .map(DumpedInfoFile.Section::getRecords)
                .filter(records -> Objects.equals(String.valueOf(obTenantId), records.get("tenant_id")))
                .forEach(records -> result.addPhysicalNanoInterval(NumberUtils.toLong(records.get("round_id")),
                        TimeUnit.MICROSECONDS.toNanos(NumberUtils.toLong(records.get("start_ts_us"))),
                        TimeUnit.MICROSECONDS.toNanos(NumberUtils.toLong(records.get("checkpoint_ts_us")))));
        return result;
    }

    /**
     * The successful backup sets of the tenant; empty when there is no data backup file.
     */
    private List<DataBackupVersionInfo> readDataBackups(String clusterName, Long obClusterId, Long obTenantId,
            BackupStorageConnectInfo connectInfo) {
        Path path = getClusterPath(clusterName, obClusterId).resolve(CLUSTER_DATA_BACKUP_INFO);
        if (!backupFileManager.fileExists(connectInfo, path)) {
            log.info("no data backup info, path={}", path);
            return Collections.emptyList();
        }
        // The id must match as exact text, so "01002" does not match 1002. A "result" that is
        // missing or not a number reads as -1, so only an explicit 0 keeps the section.
        return dump(connectInfo, path).getSections().stream()
                .map(DumpedInfoFile.Section::getRecords)
                .filter(records -> Objects.equals(String.valueOf(obTenantId), records.get("tenant_id")))
                .filter(records -> NumberUtils.toInt(records.get("result"), -1) == 0)
                .map(records -> {
                    // A missing or non-numeric "backup_set_id" becomes 0.
                    Long backupSetId = NumberUtils.toLong(records.get("backup_set_id"));
                    // Any "backup_type" other than "inc" in any case, including a missing one,
                    // counts as a full backup.
                    DataBackupMode mode = StringUtils.equalsIgnoreCase(records.get("backup_type"), "inc")
                            ? DataBackupMode.INCREMENTAL_BACKUP : DataBackupMode.FULL_BACKUP;
                    // The recoverable scn converts "snapshot_version_us" to nanoseconds, so 2000
                    // gives 2000000. An incremental set without "prev_full_backup_set_id" gets
                    // full set id 0.
                    return DataBackupVersionInfo.builder()
                            .backupMode(BackupMode.PHYSICAL_BACKUP)
                            .obTenantId(BackupConstants.SYS_TENANT_ID.equals(obTenantId) ? null : obTenantId)
                            .dataBackupMode(mode)
                            .backupSetId(backupSetId)
                            .fullBackupSetId(mode == DataBackupMode.FULL_BACKUP ? backupSetId
                                    : NumberUtils.toLong(records.get("prev_full_backup_set_id")))
                            .backupResult(0)
                            .recoverableScn(TimeUnit.MICROSECONDS.toNanos(
                                    NumberUtils.toLong(records.get("snapshot_version_us"))))
                            .startTime(microsToInstant(records.get("start_time_us")))
                            .endTime(microsToInstant(records.get("end_time_us")))
                            .build();
                })
                .collect(Collectors.toList());
    }

    private DumpedInfoFile dump(BackupStorageConnectInfo connectInfo, Path path) {
        // Every call dumps the file again through the dumper, and nothing is cached between calls.
        return PhysicalBackupFileParser.fromString(backupFileDumper.dumpBackupFile(connectInfo, path)).parse();
    }

    private static Instant microsToInstant(String micros) {
        // A missing or non-digit value gives null. Otherwise the microseconds become nanoseconds
        // since the epoch, so "1500000" gives 1.5 seconds after the epoch.
        if (!NumberUtils.isDigits(micros)) {
            return null;
        }
        return Instant.ofEpochSecond(0, TimeUnit.MICROSECONDS.toNanos(Long.parseLong(micros)));
    }
}
