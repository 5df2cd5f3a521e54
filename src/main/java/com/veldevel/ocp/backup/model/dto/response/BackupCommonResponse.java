package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.enums.ObBackupTaskType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a backup operation: its type and the result for each object it touched.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupCommonResponse {

    private ObBackupTaskType obBackupTaskType;

    private List<BackupObjectOpsResult> backupObjectOpsResultList;
}
