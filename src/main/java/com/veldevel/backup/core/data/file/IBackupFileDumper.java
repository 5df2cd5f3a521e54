package com.veldevel.backup.core.data.file;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.nio.file.Path;

/**
 * Dumps a physical backup file to text, the form {@link PhysicalBackupFileParser} reads.
 */
public interface IBackupFileDumper {

    /**
     * Dumps the file at the path, relative to the destination's root, and returns its text.
     */
    String dumpBackupFile(BackupStorageConnectInfo connectInfo, Path path);
}
