package com.veldevel.ocp.backup.internal.operation.enums;

/**
 * Where a given timestamp falls relative to a log backup interval. Constant names read from the
 * log's side: LOG_BEFORE_TIME means the whole interval ends before the time. UNKNOWN means the
 * interval itself is invalid.
 */
public enum LogIntervalAndSpecifiedTimeRelation {
    /**
     * specified timestamp is after log end timestamp
     */
    LOG_BEFORE_TIME,
    /**
     * specified timestamp between log start and end timestamp
     */
    LOG_INCLUDES_TIME,
    /**
     * specified timestamp is before log start timestamp
     */
    LOG_AFTER_TIME,
    /**
     * log interval timestamp is invalid
     */
    UNKNOWN;

    public boolean isIncludes() {
        return this == LOG_INCLUDES_TIME;
    }

    public boolean isLogBeforeTime() {
        return this == LOG_BEFORE_TIME;
    }

    public boolean isLogAfterTime() {
        return this == LOG_AFTER_TIME;
    }

    public boolean isInvalidLogInterval() {
        return this == UNKNOWN;
    }
}
