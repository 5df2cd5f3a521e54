package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One log archive piece as the cluster's piece views show it. Before 4.0 a piece has no
 * destination id but a create date, which is part of its directory name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupPiece {

    private Long tenantId;

    private Long destId;

    private Long roundId;

    private Long backupPieceId;

    private String status;

    private Timestamp startTs;

    private Timestamp checkpointTs;

    private Timestamp maxTs;

    private String path;

    private String createDate;

    private Long outputBytes;
}
