package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.ObStorageMonitorObjectType;
import com.veldevel.ocp.backup.enums.ObStorageVolumeUnit;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One point of a backup volume trend: when it was collected, what was measured (data, log or
 * total, optionally of one directory) and its value.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObStorageTrendItem {

    private Timestamp collectTime;

    private ObStorageMonitorObjectType obStorageMonitorObjectType;

    private ObStorageVolumeUnit obStorageVolumeUnit;

    private Double value;

    private String directory;

    /**
     * Copies another point.
     */
    public ObStorageTrendItem(ObStorageTrendItem other) {
        this(other.collectTime, other.obStorageMonitorObjectType, other.obStorageVolumeUnit, other.value,
            other.directory);
    }
}
