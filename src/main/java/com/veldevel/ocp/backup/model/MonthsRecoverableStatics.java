package com.veldevel.ocp.backup.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Backup counts of one month on the yearly view: the number of data backups and the seconds
 * covered by log backups. A count not given to the builder starts at 0.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonthsRecoverableStatics {

    @Builder.Default
    private Long dataBackupVersionNums = 0L;

    @Builder.Default
    private Long logBackupTotalDuration = 0L;

    public void incDataBackupNum() {
        dataBackupVersionNums = (dataBackupVersionNums == null ? 0L : dataBackupVersionNums) + 1;
    }

    /**
     * Adds seconds of log backup; null adds nothing.
     */
    public void incLogBackupTotalDuration(Long seconds) {
        if (seconds == null) {
            return;
        }
        logBackupTotalDuration = (logBackupTotalDuration == null ? 0L : logBackupTotalDuration) + seconds;
    }
}
