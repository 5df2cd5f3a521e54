package com.veldevel.backup.core.data.file;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.nio.file.Path;
import java.util.List;

/**
 * Looks up files of a backup destination by paths relative to its root.
 */
public interface IBackupFileManager {

    boolean fileExists(BackupStorageConnectInfo connectInfo, Path relativeUri);

    /**
     * The full URIs of the files under the path, all levels down when recursive, else only its
     * direct children.
     */
    List<String> getFileList(BackupStorageConnectInfo connectInfo, Path relativeUri, boolean recursive);
}
