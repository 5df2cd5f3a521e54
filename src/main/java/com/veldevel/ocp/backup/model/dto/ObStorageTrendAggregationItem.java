package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.ObStorageMonitorObjectType;
import com.veldevel.ocp.backup.enums.ObStorageVolumeUnit;

import java.sql.Timestamp;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The sum of trend points of one kind collected at the same time, e.g. the data backup volume of
 * all clusters at one collection.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObStorageTrendAggregationItem {

    private Timestamp collectTime;

    private ObStorageMonitorObjectType obStorageMonitorObjectType;

    private ObStorageVolumeUnit obStorageVolumeUnit;

    private Double value;

    /**
     * Starts a sum with one point.
     */
    public ObStorageTrendAggregationItem(ObStorageTrendItem item) {
        this(item.getCollectTime(), item.getObStorageMonitorObjectType(), item.getObStorageVolumeUnit(),
            item.getValue());
    }

    /**
     * A point joins this sum when it measures the same kind, in the same unit, at the same time.
     */
    public boolean canBeAggregatedWith(ObStorageTrendItem item) {
        return item != null
            && Objects.equals(collectTime, item.getCollectTime())
            && obStorageMonitorObjectType == item.getObStorageMonitorObjectType()
            && obStorageVolumeUnit == item.getObStorageVolumeUnit();
    }

    /**
     * Adds the point's value; a missing value counts as 0.
     */
    public void aggregate(ObStorageTrendItem item) {
        double added = item.getValue() == null ? 0D : item.getValue();
        value = (value == null ? 0D : value) + added;
    }

    /**
     * The sum as a trend point.
     */
    public ObStorageTrendItem convert() {
        return ObStorageTrendItem.builder()
            .collectTime(collectTime)
            .obStorageMonitorObjectType(obStorageMonitorObjectType)
            .obStorageVolumeUnit(obStorageVolumeUnit)
            .value(value)
            .build();
    }
}
