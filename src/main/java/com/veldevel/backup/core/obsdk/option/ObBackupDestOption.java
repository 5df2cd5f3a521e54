package com.veldevel.backup.core.obsdk.option;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Settings of the cluster's backup destination (before 4.0): the number of copies of each backup.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupDestOption {

    private Long backupCopies;
}
