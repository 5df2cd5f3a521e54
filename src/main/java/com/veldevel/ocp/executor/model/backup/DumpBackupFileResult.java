package com.veldevel.ocp.executor.model.backup;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The readable content of a backup file, as the agent read or dumped it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DumpBackupFileResult {
    private String content;
}
