package com.veldevel.ocp.backup.enums;

/**
 * Whether a cluster or tenant has a backup strategy.
 */
public enum ObBackupStrategyStatus {
    HAS_BACKUP_STRATEGY,
    NO_BACKUP_STRATEGY,
}
