package com.veldevel.ocp.executor.model.file.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Measures the bytes used below path, as an agent task named by taskToken that may run up to
 * timeoutMillis.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetDirectoryUsedBytesRequest {
    private String path;
    private Long timeoutMillis;
    private String taskToken;
}
