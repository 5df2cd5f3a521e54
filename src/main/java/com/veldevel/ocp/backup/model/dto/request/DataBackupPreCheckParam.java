package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.model.ObBackupObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to check whether a data backup of the given mode can run now.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataBackupPreCheckParam {

    private ObBackupObject obBackupObject;

    private DataBackupMode dataBackupMode;
}
