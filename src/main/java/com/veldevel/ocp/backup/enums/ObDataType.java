package com.veldevel.ocp.backup.enums;

/**
 * Data or log: the two kinds of backup content, each with its own storage and schedule.
 */
public enum ObDataType {
    DATA,
    LOG,
}
