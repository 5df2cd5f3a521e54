package com.veldevel.backup.core.constants;

/**
 * Constants of the backup core: the sys tenant and its root user.
 */
public final class BackupConstants {

    public static final Long SYS_TENANT_ID = 1L;

    public static final String SYS_TENANT_NAME = "sys";

    public static final String ROOT_USER_NAME = "root";

    private BackupConstants() {
    }
}
