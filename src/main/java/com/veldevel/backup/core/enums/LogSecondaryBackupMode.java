package com.veldevel.backup.core.enums;

/**
 * How log backup is copied to the secondary destination: continuously, or each time a log piece
 * is switched.
 */
public enum LogSecondaryBackupMode {
    REAL_TIME,
    SWITCH_PIECE
}
