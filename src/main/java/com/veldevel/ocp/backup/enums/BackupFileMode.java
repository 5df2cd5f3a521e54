package com.veldevel.ocp.backup.enums;

/**
 * Whether backup files were written by a logical or a physical backup.
 */
public enum BackupFileMode {
    LOGICAL,
    PHYSICAL,
}
