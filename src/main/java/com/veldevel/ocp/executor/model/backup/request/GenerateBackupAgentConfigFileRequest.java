package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Writes configContent as the backup agent config file configFilePath, relative to installPath.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GenerateBackupAgentConfigFileRequest {
    private String installPath;
    private String configFilePath;
    private String configContent;
}
