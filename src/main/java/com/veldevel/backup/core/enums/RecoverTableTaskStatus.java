package com.veldevel.backup.core.enums;

import org.apache.commons.lang3.StringUtils;

/**
 * State of a recover-table job as the cluster's recover table job views show it. A status this
 * enum does not know maps to UNKNOWN.
 */
public enum RecoverTableTaskStatus {
    PREPARE,
    RECOVERING,
    RESTORE_AUX_TENANT,
    ACTIVE_AUX_TENANT,
    GEN_IMPORT_JOB,
    IMPORTING,
    CANCELING,
    COMPLETED,
    FAILED,
    CANCELED,
    UNKNOWN;

    public boolean isRunning() {
        switch (this) {
            case PREPARE:
            case RECOVERING:
            case RESTORE_AUX_TENANT:
            case ACTIVE_AUX_TENANT:
            case GEN_IMPORT_JOB:
            case IMPORTING:
            case CANCELING:
                return true;
            default:
                return false;
        }
    }

    public boolean isSuccessful() {
        return this == COMPLETED;
    }

    public boolean isFailed() {
        return this == FAILED;
    }

    /**
     * Case-insensitive match on the status name. A null or unknown status gives UNKNOWN.
     */
    public static RecoverTableTaskStatus fromValue(String value) {
        for (RecoverTableTaskStatus status : values()) {
            if (StringUtils.equalsIgnoreCase(status.name(), value)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
