/*
 * Names the two backup collect kinds, plain and secondary, with no extra data.
 */
package com.veldevel.ocp.backup.internal.enums;

public enum BackupCollectType {
    BACKUP_COLLECT,
    SECONDARY_BACKUP_COLLECT,
}
