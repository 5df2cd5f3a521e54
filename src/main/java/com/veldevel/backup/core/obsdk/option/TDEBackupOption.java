package com.veldevel.backup.core.obsdk.option;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Where a tenant's transparent data encryption keys are backed up to and the password they are
 * encrypted with.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TDEBackupOption {

    @ToString.Exclude
    private String backupKeyPath;

    @ToString.Exclude
    private String password;
}
