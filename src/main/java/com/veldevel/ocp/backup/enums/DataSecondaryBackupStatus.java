package com.veldevel.ocp.backup.enums;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Status of a secondary copy of a backup set. The value is the status a cluster reports for the
 * copy job, and the new value the status stored for secondary backup data sets, which is a data
 * backup task status.
 */
public enum DataSecondaryBackupStatus {
    BEGINNING("BEGINNING", DataBackupTaskStatus.BEGINNING),
    DOING("DOING", DataBackupTaskStatus.DOING),
    DONE("COMPLETED", DataBackupTaskStatus.DONE),
    FAILED("FAILED", DataBackupTaskStatus.FAILED),
    CANCELED("CANCELED", DataBackupTaskStatus.CANCELED),
    OVERDUE("OVERDUE", DataBackupTaskStatus.OVERDUE),
    ;

    @Getter
    private final String value;

    @Getter
    private final String newValue;

    DataSecondaryBackupStatus(String value, DataBackupTaskStatus dataSetStatus) {
        this.value = value;
        this.newValue = dataSetStatus.getPhysicalValue();
    }

    /**
     * Case-insensitive match on the value or the new value. Returns null when nothing matches.
     */
    public static DataSecondaryBackupStatus from(String value) {
        for (DataSecondaryBackupStatus status : DataSecondaryBackupStatus.values()) {
            if (StringUtils.equalsIgnoreCase(status.getValue(), value)
                    || StringUtils.equalsIgnoreCase(status.getNewValue(), value)) {
                return status;
            }
        }
        return null;
    }
}
