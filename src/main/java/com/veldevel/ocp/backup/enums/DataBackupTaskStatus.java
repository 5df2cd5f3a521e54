package com.veldevel.ocp.backup.enums;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Status of a data backup task. The physical value is the status a cluster reports for a physical
 * backup job, and the one stored for backup data sets; the logical value is the status the logical
 * backup agent stores in its meta database.
 */
public enum DataBackupTaskStatus {
    BEGINNING("BEGINNING", "beginning"),
    INIT("INIT", "init"),
    DOING("DOING", "doing"),
    CANCELING("CANCELING", "canceling"),
    DONE("COMPLETED", "done"),
    FAILED("FAILED", "failed"),
    CANCELED("CANCELED", "canceled"),
    OVERDUE("OVERDUE", "overdue"),
    ;

    @Getter
    private final String physicalValue;

    @Getter
    private final String logicalValue;

    DataBackupTaskStatus(String physicalValue, String logicalValue) {
        this.physicalValue = physicalValue;
        this.logicalValue = logicalValue;
    }

    /**
     * Case-insensitive match on the physical value, then on the logical value. Returns null when
     * nothing matches.
     */
    public static DataBackupTaskStatus fromValue(String value) {
        for (DataBackupTaskStatus status : DataBackupTaskStatus.values()) {
            if (StringUtils.equalsIgnoreCase(status.getPhysicalValue(), value)) {
                return status;
            }
        }
        for (DataBackupTaskStatus status : DataBackupTaskStatus.values()) {
            if (StringUtils.equalsIgnoreCase(status.getLogicalValue(), value)) {
                return status;
            }
        }
        return null;
    }

    /**
     * A task that will not change any more: done, failed, canceled or overdue.
     */
    public boolean isFinished() {
        return this == DONE || this == FAILED || this == CANCELED || this == OVERDUE;
    }

    public boolean isRunning() {
        return this == BEGINNING || this == INIT || this == DOING || this == CANCELING;
    }

    public boolean isFailed() {
        return this == FAILED;
    }

    public boolean isCanceled() {
        return this == CANCELED;
    }

    public boolean isDoneOrOverdue() {
        return this == DONE || this == OVERDUE;
    }
}
