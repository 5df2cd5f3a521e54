package com.veldevel.ocp.backup.model.dto.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which data backup kinds a cluster supports, with a hint for the user.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObDataBackupSupportAbility {

    private boolean fullBackupEnabled;

    private boolean incrementBackupEnabled;

    private boolean canDoIncrementalBackup;

    private String hint;
}
