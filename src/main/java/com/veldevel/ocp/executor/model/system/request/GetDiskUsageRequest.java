package com.veldevel.ocp.executor.model.system.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks the disk usage of the file system that holds path.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetDiskUsageRequest {
    private String path;
}
