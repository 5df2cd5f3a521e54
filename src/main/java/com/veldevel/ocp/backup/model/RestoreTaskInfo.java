package com.veldevel.ocp.backup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A restore that was asked for, with the restore job running it (null when none runs).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RestoreTaskInfo {

    private RestoreTenantInfo restoreTenantInfo;

    private RestoreHistoryTask restoreHistoryTask;

    /**
     * Whether no restore job runs any more: there is none, or it has ended.
     */
    @JsonIgnore
    public boolean isFinished() {
        return restoreHistoryTask == null || restoreHistoryTask.isFinished();
    }
}
