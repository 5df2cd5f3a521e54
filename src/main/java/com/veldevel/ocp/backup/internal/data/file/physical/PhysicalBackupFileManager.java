/*
 * Resolves backup file URIs and answers existence and listing queries against physical backup
 * storage. Existence checks pick a checker by the version string of the first host in the connect
 * info. Versions after 2.2.77 use a dump-based checker built on the shared BackupFileDumper, and
 * all others use the checker from BackupFileParserFactory. Listings always use the factory's
 * checker and return entries re-prefixed with the storage type prefix.
 */
package com.veldevel.ocp.backup.internal.data.file.physical;

import com.veldevel.backup.core.data.file.IBackupFileManager;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.internal.data.file.BackupFileChecker;
import com.veldevel.ocp.backup.internal.data.file.common.BackupFileParserFactory;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.dto.UnifiedBackupHostInfo;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@lombok.extern.slf4j.Slf4j
public class PhysicalBackupFileManager implements IBackupFileManager {

    @Autowired
    private BackupFileParserFactory backupFileParserFactory;
    @Autowired
    private BackupFileDumper backupFileDumper;

    /**
     * Path building is delegated to the dumper, so the form of the result is whatever
     * BackupFileDumper produces. fileExists and getFileList both start from this overload.
     */
    public String getFullUri(BackupStorageConnectInfo connectInfo, Path relativeUri) {
        return backupFileDumper.getBackupFilePath(connectInfo, relativeUri);
    }

    /**
     * This is plain concatenation with no separator added: with prefix P and relativeUri "a/b" the
     * result is P + "a/b", so relativeUri must already be in the form the prefix expects.
     */
    public String getFullUri(BackupStorageConnectInfo connectInfo, String relativeUri) {

        return connectInfo.getStorageType().getPrefix() + relativeUri;
    }

    /**
     * A null or empty version skips the comparison and falls back to the factory's checker, as
     * does any version not reported later than 2.2.77.
     */
    public BackupFileChecker getBackupFileChecker(String obVersion, BackupStorageConnectInfo connectInfo) {
        if (StringUtils.isNotEmpty(obVersion) && ObSdkUtils.versionAfter(obVersion, "2.2.77")) {
            // OB 2.2.77 之后统一通过 dump 结果检查物理备份文件
            return new PhysicalFileUnifiedChecker(connectInfo, backupFileDumper);
        }
        return backupFileParserFactory.getBackupFileManager(connectInfo);
    }

    @Override
    @SneakyThrows
    public boolean fileExists(BackupStorageConnectInfo connectInfo, Path relativeUri) {
        String fullUri = getFullUri(connectInfo, relativeUri);

        String obVersion = null;
        // The cast requires connectInfo to be a RemoteBackupStorageConnectInfo. With no hosts the
        // version stays null and the fallback checker is used.
        List<UnifiedBackupHostInfo> hostList = ((RemoteBackupStorageConnectInfo) connectInfo).getHostList();
        if (CollectionUtils.isNotEmpty(hostList)) {
            UnifiedBackupHostInfo unifiedBackupHostInfo = hostList.get(0);
            obVersion = unifiedBackupHostInfo.getVersion();
        }
        BackupFileChecker checker = getBackupFileChecker(obVersion, connectInfo);
        // @SneakyThrows lets the checker's checked exceptions propagate without being declared.
        return checker.doesFileExist(fullUri);
    }

    public boolean fileNotExists(BackupStorageConnectInfo connectInfo, Path relativeUri) {
        return !fileExists(connectInfo, relativeUri);
    }

    @Override
    @SneakyThrows
    public List<String> getFileList(BackupStorageConnectInfo connectInfo, Path relativeUri, boolean recursive) {
        String fullUri = getFullUri(connectInfo, relativeUri);
        List<String> fileList;
        if (recursive) {
            fileList = backupFileParserFactory.getBackupFileManager(connectInfo)
                .getFileListRecursively(fullUri);
        } else {
            fileList = backupFileParserFactory.getBackupFileManager(connectInfo)
                .getFileListNoRecursively(fullUri);
        }
        // Each listed entry goes through the String overload, which prepends the storage prefix.
        return fileList.stream()
            .map(fileUri -> getFullUri(connectInfo, fileUri))
            .collect(Collectors.toList());
    }
}
