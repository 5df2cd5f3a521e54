/*
 * Reads physical log backup ranges and can switch to a second layout. A marker file under the
 * cluster directory selects this layout; without the marker, the superclass handles the call. In
 * this layout, each log piece directory under the tenant clog path is found by name and its
 * single_piece_info file is dumped and parsed. Only frozen, available pieces add a round interval
 * to the result. A piece that cannot be read or parsed is logged and skipped, so one bad piece
 * never fails the whole query.
 */
package com.veldevel.ocp.backup.internal.data.info;

import com.veldevel.backup.core.data.file.IBackupFileDumper;
import com.veldevel.backup.core.data.file.IBackupFileManager;
import com.veldevel.backup.core.data.file.PhysicalBackupFileParser;
import com.veldevel.backup.core.data.info.PhysicalAdvancedBackupInfoManager;
import com.veldevel.backup.core.data.model.DumpedInfoFile;
import com.veldevel.backup.core.data.model.LogBackupVersionListInfo;
import com.veldevel.backup.core.data.model.TenantArchivePieceInfo;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.ObjectStoragePath;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PhysicalSecondaryBackupInfoManager extends PhysicalAdvancedBackupInfoManager {

    /**
     * Kept here for this class's own file reads, and also passed to the superclass constructor.
     */
    private final IBackupFileDumper backupFileDumper;
    private final IBackupFileManager backupFileManager;

    public PhysicalSecondaryBackupInfoManager(IBackupFileDumper backupFileDumper,
            IBackupFileManager backupFileManager) {
        super(backupFileDumper, backupFileManager);
        this.backupFileDumper = backupFileDumper;
        this.backupFileManager = backupFileManager;
    }

    /**
     * For cluster "c1" with id 7, this gives c1/7/secondary_backup_info_c1_7.meta.
     */
    private Path getSecondaryBackupMetaPath(String clusterName, Long obClusterId) {
        String markFileName = String.format("secondary_backup_info_%s_%s.meta", clusterName, obClusterId);
        return Paths.get(clusterName).resolve(obClusterId.toString()).resolve(markFileName);
    }

    /**
     * The ".obarc" name is checked first; the plain name is tried only if that file does not
     * exist, and an empty Optional means neither exists.
     */
    private Optional<Path> getTenantClogSinglePieceInfo(BackupStorageConnectInfo connectInfo,
            Path tenantClogBackupPath) {
        Path singlePieceInfo = tenantClogBackupPath.resolve("single_piece_info.obarc");
        if (backupFileManager.fileExists(connectInfo, singlePieceInfo)) {
            return Optional.of(singlePieceInfo);
        }
        singlePieceInfo = tenantClogBackupPath.resolve("single_piece_info");
        if (backupFileManager.fileExists(connectInfo, singlePieceInfo)) {
            return Optional.of(singlePieceInfo);
        }
        return Optional.empty();
    }

    /**
     * Only the last path component is tested, and it must end with digits after each of d, r and
     * p: ".../piece_d1r2p3" matches, but ".../piece_d1r2p3/x" or "piece_d1r2" does not.
     */
    private boolean isLogPiece(String filePath) {
        String pattern = ".*piece_d\\d+r\\d+p\\d+$";
        Path path = Paths.get(filePath);
        String dirName = path.getName(path.getNameCount() - 1).toString();
        return dirName.matches(pattern);
    }

    private LogBackupVersionListInfo getLogSecondaryBackupInfo(String clusterName, Long obClusterId, Long obTenantId,
            BackupStorageConnectInfo connectInfo) throws Exception {
        Path tenantClogBackupPath = getTenantClogPath(clusterName, obClusterId, obTenantId);
        LogBackupVersionListInfo logBackupVersionListInfo = new LogBackupVersionListInfo();

        // A null tenant id skips the listing, so the result stays an empty map.
        List<String> logFileList = obTenantId == null ? Collections.emptyList()
                : backupFileManager.getFileList(connectInfo, tenantClogBackupPath, false);
        log.info("get log backup file list {}", logFileList);
        List<String> logPieceFileList =
                logFileList.stream().filter(this::isLogPiece).collect(Collectors.toList());
        for (String logPieceFile : logPieceFileList) {
            try {
                Optional<Path> singlePieceInfoPath = getTenantClogSinglePieceInfo(connectInfo,
                        Paths.get(ObjectStoragePath.fromUri(logPieceFile).getKey()));
                if (!singlePieceInfoPath.isPresent()) {
                    log.warn("can't get single_piece_info! clusterName={}, obClusterId={}, obTenantId={}",
                            clusterName, obClusterId, obTenantId);
                    continue;
                }
                String content = backupFileDumper.dumpBackupFile(connectInfo, singlePieceInfoPath.get());
                PhysicalBackupFileParser parser = PhysicalBackupFileParser.fromString(content);
                DumpedInfoFile dumpedInfoFile = parser.parse();
                TenantArchivePieceInfo pieceInfo = TenantArchivePieceInfo.from(dumpedInfoFile.getPlainRecords());
                // only frozen and available pieces can be used for restore
                if (Objects.equals(pieceInfo.getStatus(), "FROZEN")
                        && Objects.equals(pieceInfo.getFileStatus(), "AVAILABLE")) {
                    // The round id is the key, and the start SCN and checkpoint SCN become the
                    // lower and upper bounds of its interval.
                    logBackupVersionListInfo.addPhysicalNanoInterval(pieceInfo.getRoundId(),
                            TimeUnit.NANOSECONDS.toNanos(pieceInfo.getStartScn()),
                            TimeUnit.NANOSECONDS.toNanos(pieceInfo.getCheckpointScn()));
                } else {
                    log.warn("log piece can't used to restore. pieceInfo={}", pieceInfo);
                }
            } catch (Exception e) {
                log.warn("parse log piece content failed! logFile=[{}]", logPieceFile, e);
            }
        }
        return logBackupVersionListInfo;
    }

    @Override
    public LogBackupVersionListInfo getLogBackupInfo(String clusterName, Long obClusterId, Long obTenantId,
            BackupStorageConnectInfo connectInfo) throws Exception {
        // The marker file decides the layout on each call; it is checked again every time, not
        // cached.
        if (backupFileManager.fileExists(connectInfo, getSecondaryBackupMetaPath(clusterName, obClusterId))) {
            return getLogSecondaryBackupInfo(clusterName, obClusterId, obTenantId, connectInfo);
        } else {
            return super.getLogBackupInfo(clusterName, obClusterId, obTenantId, connectInfo);
        }
    }

}
