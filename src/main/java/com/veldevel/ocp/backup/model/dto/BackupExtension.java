package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.ocp.backup.enums.RetainMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Extra settings of a backup strategy kept as JSON beside its row: how expired backups are retained
 * and whether the cluster is compacted before a scheduled data backup.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupExtension {

    private RetainMode retainMode;

    private boolean autoCompactEnabled;

    /**
     * True when a setting that the scheduled backup task carries differs, which is the compaction
     * switch.
     */
    public boolean extensionScheduleChanged(BackupExtension other) {
        return other == null || autoCompactEnabled != other.isAutoCompactEnabled();
    }
}
