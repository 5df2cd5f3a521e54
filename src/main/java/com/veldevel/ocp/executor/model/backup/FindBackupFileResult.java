package com.veldevel.ocp.executor.model.backup;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The paths the agent found below a directory of file storage.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FindBackupFileResult {
    private List<String> files;
}
