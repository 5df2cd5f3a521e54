/*
 * Names each operation run on the hosts of a backup agent service and pairs it with a fixed
 * lower-case string.
 */
package com.veldevel.ocp.backup.enums;

import lombok.Getter;

/**
 * Operations run on the hosts of a backup agent service.
 */
public enum BackupHostOpsType {
    BACKUP_OPS_DEPLOY("deploy"),
    BACKUP_OPS_UPGRADE("upgrade"),
    BACKUP_OPS_START("start"),
    BACKUP_OPS_STOP("stop"),
    BACKUP_OPS_RESTART("restart"),
    BACKUP_OPS_PUSH("push"),
    BACKUP_OPS_UPDATE_LOG_TASK("update_log_task"),
    BACKUP_OPS_UNINSTALL("uninstall"),
    ;

    /**
     * Lombok generates getValue(); the enum has no lookup from a string back to a constant.
     */
    @Getter
    private final String value;

    BackupHostOpsType(String value) {
        this.value = value;
    }
}
