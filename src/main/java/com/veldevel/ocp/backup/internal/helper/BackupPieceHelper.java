/*
 * Marks log backup piece directory records as finally collected once their pieces stop advancing,
 * with one method for clusters from 4.0.0 on and one for earlier versions. A piece counts as
 * finished when its maxTs is at or before now minus the capacity collection period. For each
 * finished piece, the valid LOG collect-file records matching its piece name are loaded. Only the
 * record whose last path segment equals that name is set to FINAL with a size. The two methods
 * differ in how the piece name is built, in the tenant passed to the lookup and in where the size
 * comes from.
 */
package com.veldevel.ocp.backup.internal.helper;

import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.ocp.backup.entity.OcpBackupCollectFileEntity;
import com.veldevel.ocp.backup.internal.data.meta.PhysicalBackupFileMetaManager;
import com.veldevel.ocp.backup.internal.enums.BackupFileCollectState;
import com.veldevel.ocp.backup.internal.enums.BackupFileStatus;
import com.veldevel.ocp.backup.internal.enums.BackupFileType;
import com.veldevel.ocp.backup.internal.monitor.CapacityComputerExecutor;
import com.veldevel.ocp.common.util.StringUtils;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BackupPieceHelper {

    @Autowired
    private CapacityComputerExecutor capacityComputerExecutor;

    @Autowired
    private PhysicalBackupFileMetaManager physicalBackupFileMetaManager;

    /**
     * v4.0.0 及之后版本：maxTs 早于当前时间减去采集周期的 piece 视为备份完成，将其 piece 目录记录的 collect_state 置为最终值（final），
     * 并把文件 size 更新为 outputBytes 值。
     */
    public void processBackupPieceAfterV4(Long clusterId, Long obClusterId, List<ObBackupPiece> backupPieceList) {
        // With a 10-minute period, a piece whose maxTs is 9 minutes old is skipped as still open,
        // while one 11 minutes old is processed; a null maxTs is also skipped.
        Timestamp timestamp =
                Timestamp.from((Instant.now()).minus(Duration.ofMinutes(capacityComputerExecutor.getPeriodMinutes())));
        for (ObBackupPiece backupPiece : backupPieceList) {
            if (backupPiece.getMaxTs() == null || backupPiece.getMaxTs().after(timestamp)) {
                log.info("skip update piece file state, filePath: {}", backupPiece.getPath());
                continue;
            }
            // Name compared against each record's last path segment, e.g. destId 1, roundId 2 and
            // piece 3 give piece_d1r2p3.
            String piece = String.format("piece_d%dr%dp%d", backupPiece.getDestId(), backupPiece.getRoundId(),
                    backupPiece.getBackupPieceId());
            // 查询该 piece 对应的有效日志备份文件记录
            List<OcpBackupCollectFileEntity> fileList = physicalBackupFileMetaManager.getBackupFileCollectList(clusterId,
                    obClusterId, backupPiece.getTenantId(), BackupFileType.LOG, BackupFileStatus.VALID, piece);
            for (OcpBackupCollectFileEntity file : fileList) {
                // Text after the last slash of the stored path; the piece directory record is the
                // one whose final segment equals the piece name.
                String pieceDirName = StringUtils.substringAfterLast(file.getFilePath(), "/");
                // Records other than the piece directory with a null or zero size are skipped here.
                if ((file.getFileSize() == null || file.getFileSize() == 0) && !piece.equals(pieceDirName)) {
                    continue;
                }
                // 记录即 piece 目录本身，且 collectState 还没变成最终态
                if (piece.equals(pieceDirName) && !BackupFileCollectState.isFinal(file.getCollectState())
                        && backupPiece.getOutputBytes() != null) {
                    // piece 目录本身没有文件大小，取 piece 的 outputBytes
                    physicalBackupFileMetaManager.updateBackupCollectFile(file.getId(),
                            backupPiece.getOutputBytes().doubleValue(), BackupFileCollectState.FINAL);
                    log.info("update piece file state to final, filePath: {}", file.getFilePath());
                } else {
                    // Reached for non-directory records that have a size, for a directory record
                    // already in a final state, or when outputBytes is null; nothing is written
                    // for these.
                    log.info("skip update piece file state, filePath: {}", file.getFilePath());
                }
            }
        }
    }

    /**
     * v4.0.0 之前版本：maxTs 早于当前时间减去采集周期的 piece 视为备份完成，将其 piece 目录记录的 collect_state 置为最终值（final）。
     */
    public void processBackupPieceBeforeV4(Long clusterId, Long obClusterId, List<ObBackupPiece> backupPieceList) {
        Timestamp timestamp =
                Timestamp.from((Instant.now()).minus(Duration.ofMinutes(capacityComputerExecutor.getPeriodMinutes())));
        for (ObBackupPiece backupPiece : backupPieceList) {
            if (backupPiece.getMaxTs() == null || backupPiece.getMaxTs().after(timestamp)) {
                log.info("skip update piece file state, filePath: {}", backupPiece.getPath());
                continue;
            }
            // Older names join round id, piece id and creation date with underscores, e.g. round 2
            // and piece 3 give 2_3_ followed by the create date's text. Unlike the newer path, the
            // file lookup receives a null tenant id.
            String piece = String.format("%d_%d_%s", backupPiece.getRoundId(), backupPiece.getBackupPieceId(),
                    backupPiece.getCreateDate());
            // 查询该 piece 对应的有效日志备份文件记录
            List<OcpBackupCollectFileEntity> fileList = physicalBackupFileMetaManager.getBackupFileCollectList(clusterId,
                    obClusterId, null, BackupFileType.LOG, BackupFileStatus.VALID, piece);
            for (OcpBackupCollectFileEntity file : fileList) {
                // Unlike the newer path, this size check applies to every record, including the
                // piece directory. A directory record is therefore finalized only when it already
                // carries a size, and that same size is written back.
                if (file.getFileSize() == null || file.getFileSize() == 0) {
                    continue;
                }
                String pieceDirName = StringUtils.substringAfterLast(file.getFilePath(), "/");
                // 记录即 piece 目录本身，且 collectState 还没变成最终态
                if (piece.equals(pieceDirName) && !BackupFileCollectState.isFinal(file.getCollectState())
                        && file.getFileSize() != null) {
                    physicalBackupFileMetaManager.updateBackupCollectFile(file.getId(),
                            file.getFileSize().doubleValue(), BackupFileCollectState.FINAL);
                    log.info("update piece file to final, filePath: {}", file.getFilePath());
                } else {
                    log.info("skip update piece file state, filePath: {}", file.getFilePath());
                }
            }
        }
    }

}
