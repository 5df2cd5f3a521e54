package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.enums.ObBackupAgentOpsTaskType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of an operation on an agent service: what was done, whether it succeeded and the tasks
 * it started.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupAgentOpsResponse {

    private ObBackupAgentOpsTaskType obBackupAgentOpsTaskType;

    private boolean beSuccessful;

    private List<Long> taskIdList;
}
