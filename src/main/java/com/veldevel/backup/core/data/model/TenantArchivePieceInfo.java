package com.veldevel.backup.core.data.model;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * One log archive piece of a tenant, as its single piece info file describes it. SCNs are
 * nanoseconds since the epoch.
 */
@Data
@NoArgsConstructor
public class TenantArchivePieceInfo {

    private Long destId;

    private Long roundId;

    private Long pieceId;

    /**
     * ACTIVE while the piece is written, FROZEN once it is closed.
     */
    private String status;

    /**
     * AVAILABLE when the piece's files are complete.
     */
    private String fileStatus;

    private Long startScn;

    private Long checkpointScn;

    /**
     * Reads the records "dest_id", "round_id", "piece_id", "status", "file_status", "start_scn"
     * and "checkpoint_scn"; a missing number reads as 0.
     */
    public static TenantArchivePieceInfo from(Map<String, String> records) {
        TenantArchivePieceInfo info = new TenantArchivePieceInfo();
        info.setDestId(NumberUtils.toLong(records.get("dest_id")));
        info.setRoundId(NumberUtils.toLong(records.get("round_id")));
        info.setPieceId(NumberUtils.toLong(records.get("piece_id")));
        info.setStatus(records.get("status"));
        info.setFileStatus(records.get("file_status"));
        info.setStartScn(NumberUtils.toLong(records.get("start_scn")));
        info.setCheckpointScn(NumberUtils.toLong(records.get("checkpoint_scn")));
        return info;
    }
}
