package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks whether a file exists at path on the host.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CheckBackupFileExistsRequest {
    private String path;
}
