package com.veldevel.ocp.backup.enums;

/**
 * Span of a backup info or trend query, which sets its granularity. USER_DEFINED is resolved to
 * one of the others from the actual span.
 */
public enum ObQueryTimeScopeType {
    LATEST_SEVEN_DAYS,
    MONTHS,
    YEARS,
    USER_DEFINED,
    ;

    public boolean isMonths() {
        return this == MONTHS;
    }

    public boolean isYears() {
        return this == YEARS;
    }
}
