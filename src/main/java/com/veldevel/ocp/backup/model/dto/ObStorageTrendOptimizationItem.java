package com.veldevel.ocp.backup.model.dto;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The total, data and log sums of one collection time, before they go into the final trends.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObStorageTrendOptimizationItem {

    private Timestamp collectTime;

    private ObStorageTrendAggregationItem totalBackupItem;

    private ObStorageTrendAggregationItem dataBackupItem;

    private ObStorageTrendAggregationItem logBackupItem;

    /**
     * A time point is dropped when its total has no value, or when its total is smaller than the
     * data and log parts it was found with, which means the collection was incomplete.
     */
    public boolean needFiltered() {
        if (totalBackupItem == null || totalBackupItem.getValue() == null) {
            return true;
        }
        double parts = valueOf(dataBackupItem) + valueOf(logBackupItem);
        return totalBackupItem.getValue() < parts;
    }

    private static double valueOf(ObStorageTrendAggregationItem item) {
        return item == null || item.getValue() == null ? 0D : item.getValue();
    }
}
