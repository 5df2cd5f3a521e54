package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The log secondary backup (copy of the archived log, before 4.0) of one tenant as the cluster
 * shows it. The cluster id is the platform's and is set by the caller.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLogSecondaryBackupTask {

    private Long clusterId;

    private Long tenantId;

    private String status;

    private Timestamp minFirstTime;

    private Timestamp maxNextTime;
}
