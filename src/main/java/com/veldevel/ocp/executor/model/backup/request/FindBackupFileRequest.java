package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Finds the entries below path on file storage: the whole tree when recursive, else the direct entries;
 * directories only when directoryOnly.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FindBackupFileRequest {
    private String path;
    private boolean recursive;
    private boolean directoryOnly;
}
