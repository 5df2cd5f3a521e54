package com.veldevel.ocp.backup.model.dto.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What stands in the way of a data backup now: an upgrade in progress, log backup not started, or
 * a compaction needed first.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataBackupPreCheckResult {

    private boolean clusterBeingUpgraded;

    private boolean logBackupNotStarted;

    private boolean needClusterCompact;
}
