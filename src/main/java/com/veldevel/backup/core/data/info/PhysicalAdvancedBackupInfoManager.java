/*
 * Lists a tenant-layout backup destination through the file manager and reads each info file by
 * dumping it with the dumper and parsing the text with PhysicalBackupFileParser, keeping only the
 * flat key-to-value records. The path helpers build every location from cluster name, cluster id
 * and tenant id, so listing, existence checks and reads all agree on one layout. For each
 * candidate directory, findFile picks the first info file name that exists. Entries whose
 * directory name, info file or status does not qualify are logged and skipped rather than failing
 * the call. The base class combines the per-tenant data and log results gathered here.
 */
package com.veldevel.backup.core.data.info;

import com.veldevel.backup.core.data.file.IBackupFileDumper;
import com.veldevel.backup.core.data.file.IBackupFileManager;
import com.veldevel.backup.core.data.file.PhysicalBackupFileParser;
import com.veldevel.backup.core.data.model.DataBackupVersionInfo;
import com.veldevel.backup.core.data.model.DumpedInfoFile;
import com.veldevel.backup.core.data.model.LogBackupVersionListInfo;
import com.veldevel.backup.core.data.model.TenantArchivePieceInfo;
import com.veldevel.backup.core.data.model.TenantBackupFormatInfo;
import com.veldevel.backup.core.data.model.TenantNameInfo;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Reads physical backups in the tenant-level layout of clusters from 4.0 on. A tenant's backups
 * live under "&lt;cluster name&gt;/&lt;ob cluster id&gt;/tenant_incarnation_1/&lt;tenant id&gt;",
 * data in "data" and logs in "clog". Files are read through the dumper:
 * <ul>
 * <li>"data/format.obbak": "cluster_name", "cluster_id", "tenant_name", "tenant_id";</li>
 * <li>"data/backup_set_&lt;id&gt;_&lt;full|inc&gt;/backup_set_info.obbak": "backup_set_id",
 * "tenant_id", "backup_type" (full/inc), "prev_full_backup_set_id", "status" (SUCCESS when complete),
 * "start_scn", "min_restore_scn" and "end_scn" in nanoseconds;</li>
 * <li>"clog/piece_d&lt;dest&gt;r&lt;round&gt;p&lt;piece&gt;/single_piece_info.obarc": see
 * {@link TenantArchivePieceInfo}.</li>
 * </ul>
 */
@Slf4j
public class PhysicalAdvancedBackupInfoManager extends AbstractBackupInfoManager {

    private static final String TENANT_INCARNATION = "tenant_incarnation_1";
    private static final String DATA_DIR = "data";
    private static final String CLOG_DIR = "clog";
    /**
     * In this list and the two below, names are tried in list order, so the ".obbak" or ".obarc"
     * name wins when both exist and the bare name is only the fallback.
     */
    private static final List<String> FORMAT_FILES = Arrays.asList("format.obbak", "format");
    private static final List<String> BACKUP_SET_INFO_FILES = Arrays.asList("backup_set_info.obbak", "backup_set_info");
    private static final List<String> PIECE_INFO_FILES = Arrays.asList("single_piece_info.obarc", "single_piece_info");
    /**
     * Group 1 is the set id and group 2 the type, and both serve as fallbacks when the info file
     * lacks "backup_set_id" or "backup_type". For example, "backup_set_3_inc" gives 3 and "inc".
     */
    private static final Pattern BACKUP_SET_DIR_PATTERN = Pattern.compile("^backup_set_(\\d+)_(full|inc)$");
    /**
     * Only the shape of the directory name is checked here; the round id actually used comes from
     * the piece info file, not from this name.
     */
    private static final Pattern PIECE_DIR_PATTERN = Pattern.compile("^piece_d\\d+r\\d+p\\d+$");

    private final IBackupFileDumper backupFileDumper;
    private final IBackupFileManager backupFileManager;

    public PhysicalAdvancedBackupInfoManager(IBackupFileDumper backupFileDumper,
            IBackupFileManager backupFileManager) {
        this.backupFileDumper = backupFileDumper;
        this.backupFileManager = backupFileManager;
    }

    /**
     * Example: cluster "c1", id 5 give "c1/5/tenant_incarnation_1".
     */
    private Path getClusterTenantsPath(String clusterName, Long obClusterId) {
        return Paths.get(clusterName, String.valueOf(obClusterId), TENANT_INCARNATION);
    }

    /**
     * Example: "c1/5/tenant_incarnation_1/1002/data".
     */
    public Path getTenantDataPath(String clusterName, Long obClusterId, Long obTenantId) {
        return getClusterTenantsPath(clusterName, obClusterId).resolve(String.valueOf(obTenantId)).resolve(DATA_DIR);
    }

    /**
     * Example: "c1/5/tenant_incarnation_1/1002/clog".
     */
    public Path getTenantClogPath(String clusterName, Long obClusterId, Long obTenantId) {
        return getClusterTenantsPath(clusterName, obClusterId).resolve(String.valueOf(obTenantId)).resolve(CLOG_DIR);
    }

    /**
     * Example: set 3 of a full backup gives "c1/5/tenant_incarnation_1/1002/data/backup_set_3_full".
     */
    public Path getTenantBackupSetPath(String clusterName, Long obClusterId, Long obTenantId, Long backupSetId,
            DataBackupMode dataBackupMode) {
        return getTenantDataPath(clusterName, obClusterId, obTenantId)
                .resolve(String.format("backup_set_%s_%s", backupSetId, dataBackupMode.getValue()));
    }

    /**
     * One item per tenant directory that has a format file, named as that file says.
     */
    @Override
    public TenantNameInfo getTenantNameInfo(String clusterName, Long obClusterId,
            BackupStorageConnectInfo connectInfo) {
        Path tenantsPath = getClusterTenantsPath(clusterName, obClusterId);
        // A cluster with no tenant directory yields empty info instead of an exception, as the
        // data lookup does and the log lookup does not.
        if (!backupFileManager.fileExists(connectInfo, tenantsPath)) {
            log.info("no tenant backup directory, path={}", tenantsPath);
            return TenantNameInfo.empty();
        }
        List<TenantNameInfo.TenantNameInfoItem> items = new ArrayList<>();
        // Only direct children are listed, and each entry is a full URI, so lastSegment reduces it
        // to the directory name.
        for (String file : backupFileManager.getFileList(connectInfo, tenantsPath, false)) {
            String name = lastSegment(file);
            // Only all-digit names are tenant ids; other entries, empty names and signed numbers
            // fail isDigits and are skipped.
            if (!NumberUtils.isDigits(name)) {
                continue;
            }
            // A digit-only name too long for a long makes Long.valueOf throw, which ends the whole
            // call.
            Long obTenantId = Long.valueOf(name);
            Optional<Path> format = findFile(connectInfo,
                    getTenantDataPath(clusterName, obClusterId, obTenantId), FORMAT_FILES);
            if (!format.isPresent()) {
                log.info("tenant {} has no backup format file, skip it", obTenantId);
                continue;
            }
            // Plain records are used, so the keys are found whether or not the dump puts them
            // under a section.
            TenantBackupFormatInfo formatInfo = TenantBackupFormatInfo.from(dump(connectInfo, format.get())
                    .getPlainRecords());
            items.add(TenantNameInfo.TenantNameInfoItem.builder()
                    .obTenantId(obTenantId)
                    .tenantName(formatInfo.getTenantName())
                    .build());
        }
        return new TenantNameInfo(items);
    }

    @Override
    public Map<String, String> getTenantIdNameMap(String clusterName, Long obClusterId,
            BackupStorageConnectInfo connectInfo) {
        // The LinkedHashMap keeps the listing order of the tenant items, and keys are decimal text
        // as the interface requires.
        Map<String, String> result = new LinkedHashMap<>();
        getTenantNameInfo(clusterName, obClusterId, connectInfo).getTenantNameInfoItemList()
                .forEach(item -> result.put(String.valueOf(item.getObTenantId()), item.getTenantName()));
        return result;
    }

    /**
     * Clusters of this layout have no cluster-level backups, so this is always empty.
     */
    @Override
    public List<DataBackupVersionInfo> getDataBackupInfo(String clusterName, Long obClusterId,
            BackupStorageConnectInfo connectInfo) {
        return Collections.emptyList();
    }

    @Override
    public List<DataBackupVersionInfo> getDataBackupInfo(String clusterName, Long obClusterId, String tenantName,
            Long obTenantId, BackupStorageConnectInfo connectInfo) {
        // The tenant name is not needed here, because the data path alone locates the backup sets.
        return getDataBackupInfo(getTenantDataPath(clusterName, obClusterId, obTenantId), connectInfo);
    }

    /**
     * The successful backup sets under a tenant's data path; empty when the path does not exist.
     */
    public List<DataBackupVersionInfo> getDataBackupInfo(Path tenantDataBackupPath,
            BackupStorageConnectInfo connectInfo) {
        if (!backupFileManager.fileExists(connectInfo, tenantDataBackupPath)) {
            log.info("no tenant data backup, path={}", tenantDataBackupPath);
            return Collections.emptyList();
        }
        List<DataBackupVersionInfo> result = new ArrayList<>();
        // Only direct children are listed; backup set directories are recognised by name and all
        // other entries are skipped.
        for (String file : backupFileManager.getFileList(connectInfo, tenantDataBackupPath, false)) {
            Matcher matcher = BACKUP_SET_DIR_PATTERN.matcher(lastSegment(file));
            if (!matcher.matches()) {
                continue;
            }
            // Group 0 is the whole directory name, so the info file is looked for inside the
            // matched set directory.
            Optional<Path> infoFile = findFile(connectInfo, tenantDataBackupPath.resolve(matcher.group(0)),
                    BACKUP_SET_INFO_FILES);
            if (!infoFile.isPresent()) {
                log.warn("backup set has no info file, skip it, backupSet={}", file);
                continue;
            }
            Map<String, String> records = dump(connectInfo, infoFile.get()).getPlainRecords();
            // The comparison ignores case, so "success" also passes. A missing status is null, and
            // that set is skipped as unsuccessful.
            if (!StringUtils.equalsIgnoreCase(records.get("status"), "SUCCESS")) {
                log.info("backup set is not successful, skip it, backupSet={}, status={}", file,
                        records.get("status"));
                continue;
            }
            // The file's "backup_set_id" wins. When it is missing or not a number, the id from the
            // directory name is used, so "backup_set_3_full" without the record gives 3.
            Long backupSetId = NumberUtils.toLong(records.get("backup_set_id"), Long.parseLong(matcher.group(1)));
            // A non-empty "backup_type" record wins over the directory suffix. Any value other
            // than "inc" in any case, such as "full" or "FULL", counts as a full backup.
            DataBackupMode mode = StringUtils.equalsIgnoreCase(
                    StringUtils.defaultIfEmpty(records.get("backup_type"), matcher.group(2)), "inc")
                    ? DataBackupMode.INCREMENTAL_BACKUP : DataBackupMode.FULL_BACKUP;
            // The tenant id falls back to the path's tenant directory, and createLong turns a null
            // fallback into a null id. An incremental set without "prev_full_backup_set_id" gets
            // 0. The result is 0 because only SUCCESS sets reach this point. The recoverable scn
            // stays in raw nanoseconds, while the start and end scn become Instants.
            result.add(DataBackupVersionInfo.builder()
                    .backupMode(BackupMode.PHYSICAL_BACKUP)
                    .obTenantId(NumberUtils.createLong(StringUtils.defaultIfEmpty(records.get("tenant_id"),
                            tenantIdOf(tenantDataBackupPath))))
                    .dataBackupMode(mode)
                    .backupSetId(backupSetId)
                    .fullBackupSetId(mode == DataBackupMode.FULL_BACKUP ? backupSetId
                            : NumberUtils.toLong(records.get("prev_full_backup_set_id")))
                    .backupResult(0)
                    .recoverableScn(NumberUtils.toLong(records.get("min_restore_scn")))
                    .startTime(nanosToInstant(records.get("start_scn")))
                    .endTime(nanosToInstant(records.get("end_scn")))
                    .build());
        }
        return result;
    }

    @Override
    public LogBackupVersionListInfo getLogBackupInfo(String clusterName, Long obClusterId, Long obTenantId,
            BackupStorageConnectInfo connectInfo) throws Exception {
        return getLogBackupInfo(getTenantClogPath(clusterName, obClusterId, obTenantId), connectInfo);
    }

    /**
     * The intervals of the available pieces (active or frozen) under a tenant's clog path, one per
     * round. Throws NoSuchFileException when the path does not exist.
     */
    public LogBackupVersionListInfo getLogBackupInfo(Path tenantClogBackupPath, BackupStorageConnectInfo connectInfo)
            throws Exception {
        // A missing clog path throws where a missing data path returns empty, so in the base
        // class's combined read it fails the whole call as an IllegalStateException.
        if (!backupFileManager.fileExists(connectInfo, tenantClogBackupPath)) {
            throw new NoSuchFileException(tenantClogBackupPath.toString());
        }
        LogBackupVersionListInfo result = new LogBackupVersionListInfo();
        for (String file : backupFileManager.getFileList(connectInfo, tenantClogBackupPath, false)) {
            String pieceDir = lastSegment(file);
            if (!PIECE_DIR_PATTERN.matcher(pieceDir).matches()) {
                continue;
            }
            // The piece info file is looked for inside the matched piece directory.
            Optional<Path> infoFile = findFile(connectInfo, tenantClogBackupPath.resolve(pieceDir), PIECE_INFO_FILES);
            if (!infoFile.isPresent()) {
                log.warn("log piece has no piece info file, skip it, piece={}", file);
                continue;
            }
            TenantArchivePieceInfo piece = TenantArchivePieceInfo.from(dump(connectInfo, infoFile.get())
                    .getPlainRecords());
            // Unlike the backup set status, these checks are case-sensitive and need exact text; a
            // null status or file status makes the piece unusable.
            boolean usable = StringUtils.equalsAny(piece.getStatus(), "ACTIVE", "FROZEN")
                    && StringUtils.equals(piece.getFileStatus(), "AVAILABLE");
            if (!usable) {
                log.info("log piece is not available, skip it, pieceInfo={}", piece);
                continue;
            }
            // Each usable piece passes its round id, start scn and checkpoint scn to the result,
            // which decides how pieces of the same round combine.
            result.addPhysicalNanoInterval(piece.getRoundId(), piece.getStartScn(), piece.getCheckpointScn());
        }
        return result;
    }

    /**
     * Reads the format file under a tenant's data path. Throws NoSuchFileException when there is
     * none.
     */
    public TenantBackupFormatInfo getTenantFormatInfo(Path tenantDataBackupPath, BackupStorageConnectInfo connectInfo)
            throws Exception {
        // The format file sits directly in the data directory, not inside a backup set directory.
        Optional<Path> format = findFile(connectInfo, tenantDataBackupPath, FORMAT_FILES);
        if (!format.isPresent()) {
            // The message names the first, preferred file name, even though every name in the list
            // was tried.
            throw new NoSuchFileException(tenantDataBackupPath.resolve(FORMAT_FILES.get(0)).toString());
        }
        return TenantBackupFormatInfo.from(dump(connectInfo, format.get()).getPlainRecords());
    }

    /**
     * One existence check is made per name until the first hit, so the list order sets the
     * priority. The result is empty when no name exists.
     */
    private Optional<Path> findFile(BackupStorageConnectInfo connectInfo, Path dir, List<String> names) {
        for (String name : names) {
            Path path = dir.resolve(name);
            if (backupFileManager.fileExists(connectInfo, path)) {
                return Optional.of(path);
            }
        }
        return Optional.empty();
    }

    private DumpedInfoFile dump(BackupStorageConnectInfo connectInfo, Path path) {
        // Every call dumps the file again through the dumper, and nothing is cached between calls.
        return PhysicalBackupFileParser.fromString(backupFileDumper.dumpBackupFile(connectInfo, path)).parse();
    }

    /**
     * The tenant id a tenant data path names, as in ".../1002/data", or null.
     */
    private static String tenantIdOf(Path tenantDataBackupPath) {
        // For example, ".../1002/data" has the parent ".../1002", which gives "1002". A path
        // without a parent, or with a non-digit parent name, gives null.
        Path parent = tenantDataBackupPath.getParent();
        String name = parent == null || parent.getFileName() == null ? null : parent.getFileName().toString();
        return NumberUtils.isDigits(name) ? name : null;
    }

    private static String lastSegment(String uri) {
        // Removing a trailing slash lets directory URIs such as "a/b/1002/" give "1002".
        // Prepending "/" makes a bare name such as "1002" return itself instead of an empty
        // string.
        return StringUtils.substringAfterLast("/" + StringUtils.removeEnd(uri, "/"), "/");
    }

    private static Instant nanosToInstant(String nanos) {
        // The digits are nanoseconds since the epoch, and ofEpochSecond splits them into seconds
        // and nanos, so "1500000000" gives 1.5 seconds after the epoch. Missing or non-digit text
        // gives null.
        return NumberUtils.isDigits(nanos) ? Instant.ofEpochSecond(0, Long.parseLong(nanos)) : null;
    }
}
