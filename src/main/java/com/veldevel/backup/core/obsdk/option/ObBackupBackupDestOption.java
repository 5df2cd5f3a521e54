package com.veldevel.backup.core.obsdk.option;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Clean-up settings of the secondary backup destination (before 4.0): how long copied backups are
 * kept and whether obsolete ones are deleted automatically.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupBackupDestOption {

    /**
     * Null leaves the window as it is.
     */
    private RecoveryWindowOption recoveryWindow;

    private boolean autoDeleteObsoleteBackup;

    /**
     * The options as the keys of the cluster's backup_backup_dest_option parameter.
     */
    public Map<String, String> toOptions() {
        Map<String, String> options = new LinkedHashMap<>();
        if (recoveryWindow != null) {
            options.put("recovery_window", recoveryWindow.format());
        }
        options.put("auto_delete_obsolete_backup", String.valueOf(autoDeleteObsoleteBackup));
        return options;
    }
}
