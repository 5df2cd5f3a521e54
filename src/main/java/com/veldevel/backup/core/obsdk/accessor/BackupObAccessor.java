package com.veldevel.backup.core.obsdk.accessor;

import lombok.Builder;

/**
 * The backup accessors of one tenant connection.
 */
@Builder
public class BackupObAccessor {

    private final BackupAccessor backupAccessor;

    public BackupAccessor backup() {
        return backupAccessor;
    }
}
