package com.veldevel.ocp.backup.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A log backup piece of a tenant as copied by the secondary backup: its piece ids, time range and
 * copy status. One row of table backup_log_piece.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupLogPieceEntity {
    private Long id;
    private Long clusterId;
    private Long tenantId;
    private Long obClusterId;
    private Long obTenantId;
    private Long destId;
    private Long roundId;
    private Long secondaryRoundId;
    private Long backupPieceId;
    private Date startTs;
    private Date checkpointTs;
    private Date maxTs;
    private String status;
    private String backupDest;
    private String backupPurposeType;
    private Date startTime;
    private Date endTime;
    private Date createTime;
    private Date updateTime;
}
