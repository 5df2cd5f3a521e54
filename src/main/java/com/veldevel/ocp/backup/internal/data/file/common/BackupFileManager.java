/*
 * Routes each backup-storage file operation to a parser that BackupFileParserFactory builds from
 * the supplied connection info. A fresh parser is created on every call and none is cached.
 * Exceptions from the parser reach the caller, except in the no-exception listing variant, which
 * logs the failure and returns an empty list.
 */
package com.veldevel.ocp.backup.internal.data.file.common;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class BackupFileManager {
    @Autowired
    public BackupFileParserFactory backupFileParserFactory;

    private BackupFileParser getBackupFileParser(BackupStorageConnectInfo connectInfo) {
        return backupFileParserFactory.getBackupFileManager(connectInfo);
    }

    public String getContentWithBreakLine(String uri, BackupStorageConnectInfo connectInfo) throws Exception {
        return getBackupFileParser(connectInfo).getContentWithBreakLine(uri);
    }

    public boolean doesFileExist(String uri, BackupStorageConnectInfo connectInfo) throws Exception {
        return getBackupFileParser(connectInfo).doesFileExist(uri);
    }

    public List<String> getFileListNoRecursively(String uri, BackupStorageConnectInfo connectInfo) throws Exception {
        return getBackupFileParser(connectInfo).getFileListNoRecursively(uri);
    }

    public List<String> getFileListRecursively(String uri, BackupStorageConnectInfo connectInfo) throws Exception {
        return getBackupFileParser(connectInfo).getFileListRecursively(uri);
    }

    /**
     * The list starts empty, so a failed listing returns an empty result instead of throwing.
     * Callers can tell a failure from an empty directory only through the warning log.
     */
    public List<String> getFileListNoRecursivelyWithoutException(String uri,
                                                                 BackupStorageConnectInfo connectInfo) {
        List<String> directoryList = new ArrayList<>();
        try {
            directoryList = getFileListNoRecursively(uri, connectInfo);
        } catch (Exception e) {
            log.warn("getFileListNoRecursively failed! directory={}, connectInfo={}", uri, connectInfo, e);
        }
        return directoryList;
    }
}
