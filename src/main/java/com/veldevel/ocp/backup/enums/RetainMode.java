package com.veldevel.ocp.backup.enums;

/**
 * What a backup file clean keeps: everything, nothing, or the files from the latest full backup on.
 */
public enum RetainMode {
    RESERVE_LATEST,
    RESERVE_ALL,
    DELETE_ALL,
}
