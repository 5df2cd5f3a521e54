package com.veldevel.backup.core.obsdk.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The current log archive (log backup) of one tenant as the cluster's archive log view shows it:
 * round, status, the time the archived log starts at and the checkpoint it has reached.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLogBackupTask {

    private Long tenantId;

    private Long logArchiveRound;

    private String status;

    /**
     * Time of the first archived log of the round.
     */
    private Timestamp minFirstTime;

    /**
     * Checkpoint the archive has reached.
     */
    private Timestamp maxNextTime;

    private String backupDest;

    /**
     * Cluster time at which the row was read.
     */
    private Timestamp checkTime;

    /**
     * Seconds between the checkpoint and the check time.
     */
    private BigDecimal delay;
}
