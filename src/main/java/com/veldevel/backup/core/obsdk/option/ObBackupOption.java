package com.veldevel.backup.core.obsdk.option;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Options of a tenant data backup command: the description the backup job carries.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupOption {

    private String description;
}
