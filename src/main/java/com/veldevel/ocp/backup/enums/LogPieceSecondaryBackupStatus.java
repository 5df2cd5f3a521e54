package com.veldevel.ocp.backup.enums;

/**
 * Status of the secondary copy of one log piece, stored by name in the log piece row.
 */
public enum LogPieceSecondaryBackupStatus {
    BEGINNING,
    RUNNING,
    COMPLETED,
    FAILED,
    OVERDUE,
    ;

    /**
     * A copy that needs no further run: completed, or overdue and cleaned.
     */
    public boolean isDoneOrOverdue() {
        return this == COMPLETED || this == OVERDUE;
    }
}
