package com.veldevel.ocp.executor.model.system;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The size and use of the file system that holds a path of a host; usedPercent runs from 0 to 100.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DiskUsage {
    private Long totalSizeBytes;
    private Long usedSizeBytes;
    private Long availableSizeBytes;
    private Double usedPercent;
}
