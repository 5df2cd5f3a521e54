package com.veldevel.ocp.executor.model.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The bytes used by the files below a directory of a host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DirectoryUsedBytes {
    private Long directoryUsedBytes;
}
