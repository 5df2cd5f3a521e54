package com.veldevel.backup.core.obsdk.option;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.Validate;

/**
 * How often the log secondary backup (before 4.0) checks for new archived log, in seconds.
 */
@Getter
@AllArgsConstructor
public class LogSecondaryBackupCheckPeriodOption {

    private final long seconds;

    public static LogSecondaryBackupCheckPeriodOption ofSecond(long seconds) {
        Validate.isTrue(seconds > 0, "check period must be positive");
        return new LogSecondaryBackupCheckPeriodOption(seconds);
    }

    /**
     * The period as the cluster writes it, for example "1800s".
     */
    public String format() {
        return seconds + "s";
    }
}
