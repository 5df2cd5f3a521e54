package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Deletes the backup data below cleanDirectory that is older than expireDays days, using the backup agent
 * installed below installPath.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CleanBackupDataRequest {
    private String installPath;
    private String cleanDirectory;
    private Integer expireDays;
}
