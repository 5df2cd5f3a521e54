/*
 * Deletes a cluster's physical backup directories according to the retain mode of its backup
 * strategy. RESERVE_ALL deletes nothing. DELETE_ALL removes the whole cluster directory in the
 * data storage, and also in the log storage when logs are kept independently. Any other mode finds
 * the date of the newest full data backup and removes tenant backup-set and log directories whose
 * date suffix sorts before it. Directory listings come from PhysicalBackupFileGetter, and each
 * deletion is sent to the hosts of the matching connect info until one reports success. NFS paths
 * must pass a containment check before they are sent.
 */
package com.veldevel.ocp.backup.internal.data.file.physical;

import com.veldevel.backup.core.data.info.BackupInfoManager;
import com.veldevel.backup.core.data.model.DataBackupVersionInfo;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.enums.RetainMode;
import com.veldevel.ocp.backup.internal.BackupInfoManagerFactory;
import com.veldevel.ocp.backup.internal.agent.BackupHostOperationService;
import com.veldevel.ocp.backup.internal.enums.BackupFileType;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConnectManager;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PhysicalBackupFileCleaner {
    /**
     * Every NFS storage URL must lie under this root, and NFS cleanup paths are sent as "/" plus
     * their path relative to it.
     */
    private static final String FILE_BACKUP_ROOT = "/obbackup";

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;
    @Autowired
    private BackupHostOperationService backupHostOperationService;
    @Autowired
    private BackupStorageConnectManager backupStorageConnectManager;
    @Autowired
    private BackupStorageConfigService backupStorageConfigService;
    @Autowired
    private BackupInfoManagerFactory backupInfoManagerFactory;
    @Autowired
    private PhysicalBackupFileGetter physicalBackupFileGetter;

    /**
     * Orders backup versions by full backup set id, so the "latest" full backup is the one with
     * the highest set id; its date is not used for ordering.
     */
    private final Comparator<DataBackupVersionInfo> comparator =
            Comparator.comparing(DataBackupVersionInfo::getFullBackupSetId);

    /**
     * A null retainMode falls back to the strategy's own retain mode; a null strategy ends the
     * call with nothing deleted.
     */
    public void cleanBackupFile(Long clusterId, RetainMode retainMode) {
        OcpBackupStrategy strategy = backupStrategyService.getClusterStrategy(clusterId);
        if (strategy == null) {
            log.info(("clusterId={}, backup strategy is empty, no need to clean any file."), clusterId);
            return;
        }
        retainMode = Optional.ofNullable(retainMode).orElse(strategy.getRetainMode());
        ObBackupServiceStorageConfig storageConfig = strategy.getObBackupServiceStorageConfig();
        ObBackupStorageBaseInfo dataStorage = storageConfig.getObBackupStorageBaseInfo();
        RemoteBackupStorageConnectInfo dataConnectInfo =
                backupStorageConnectManager.getRemotePhysicalBackupConnectInfo(clusterId, dataStorage);

        if (retainMode == RetainMode.RESERVE_ALL) {
            return;
        }

        // When log storage is not INDEPENDENT, log directories are listed and deleted through the
        // data connect info, but their cleanup paths are still built from the effective log
        // storage.
        ObBackupStorageBaseInfo logStorage = backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        boolean independentLogStorage = storageConfig.getLogStorageMode() == LogStorageMode.INDEPENDENT;
        RemoteBackupStorageConnectInfo logConnectInfo = independentLogStorage
                ? backupStorageConnectManager.getRemotePhysicalBackupConnectInfo(clusterId, logStorage)
                : dataConnectInfo;
        // DELETE_ALL removes the log storage's cluster directory first, and only when it is
        // independent, then the data storage's. The boolean results of both deletions are ignored.
        if (retainMode == RetainMode.DELETE_ALL) {
            if (independentLogStorage) {
                cleanPhysicalBackupFile(logConnectInfo.getHostIdList(), logConnectInfo,
                        buildClusterPath(strategy.getClusterName(), logStorage));
            }
            cleanPhysicalBackupFile(dataConnectInfo.getHostIdList(), dataConnectInfo,
                    buildClusterPath(strategy.getClusterName(), dataStorage));
            return;
        }
        String latestDataBackupDate = getLatestDataBackupDate(strategy.getClusterName(), strategy.getObClusterId(), dataConnectInfo);
        // Returns without deleting anything when backup info could not be read or holds no full
        // backup. This way no directory is compared against a missing reference date.
        if (StringUtils.isEmpty(latestDataBackupDate)) {
            return;
        }

        log.debug("latestDataBackupDate={}", latestDataBackupDate);
        List<String> deleteDataFiles = buildDeleteDataFiles(strategy.getClusterId(), strategy.getClusterName(),
                strategy.getObClusterId(), dataConnectInfo, dataStorage, latestDataBackupDate);
        // The data connect info is passed as the source of the tenant list, and the log connect
        // info as the storage whose directories are listed.
        List<String> deleteLogFiles = buildDeleteLogFiles(strategy.getClusterId(), strategy.getClusterName(),
                strategy.getObClusterId(), dataConnectInfo, logConnectInfo, logStorage,
                independentLogStorage, latestDataBackupDate);
        // Each directory is deleted in its own host round. A failure on one directory is only
        // logged by the helper and does not stop the others.
        for (String deleteDataFile : deleteDataFiles) {
            cleanPhysicalBackupFile(dataConnectInfo.getHostIdList(), dataConnectInfo,
                    buildCleanupPath(dataStorage, deleteDataFile));
        }
        for (String deleteLogFile : deleteLogFiles) {
            cleanPhysicalBackupFile(logConnectInfo.getHostIdList(), logConnectInfo,
                    buildCleanupPath(logStorage, deleteLogFile));
        }
    }

    /**
     * For NFS, joins the storage URL and cluster name and routes the result through
     * buildCleanupPath's root checks. Otherwise it drops everything up to and including the first
     * "/" and ensures a trailing slash. For example, "bucket/dir" with "c1" gives "bucket/dir/c1"
     * and then "dir/c1/". Because a "/" is always concatenated, "bucket" with "c1" still yields
     * "c1/".
     */
    private String buildClusterPath(String clusterName, ObBackupStorageBaseInfo storage) {
        if (storage.isNfs()) {
            return buildCleanupPath(storage, Paths.get(storage.getStorageUrl()).resolve(clusterName).toString());
        }
        String clusterPath = storage.getStorageUrl() + "/" + clusterName;
        return StringUtils.appendIfMissing(
                StringUtils.substringAfter(clusterPath, "/"),
                "/");
    }

    /**
     * Returns the date of the full backup with the highest set id. It returns null when reading
     * backup info throws (the exception is logged and swallowed) or when no entry is a full data
     * backup.
     */
    private String getLatestDataBackupDate(String clusterName, Long obClusterId, RemoteBackupStorageConnectInfo dataConnectInfo) {
        BackupInfoManager backupInfoManager = backupInfoManagerFactory.getPhysicalBackupInfoManager(dataConnectInfo, clusterName, obClusterId);
        List<DataBackupVersionInfo> dataBackupList;
        try {
            dataBackupList = backupInfoManager.getDataBackupInfo(clusterName, obClusterId, dataConnectInfo);
        } catch (Exception e) {
            log.error("getDataBackupInfo failed! clusterName={}, obClusterId={}", clusterName, obClusterId, e);
            return null;
        }
        Optional<DataBackupVersionInfo> max = dataBackupList.stream()
                .filter(DataBackupVersionInfo::isFullDataBackup)
                .max(comparator);
        if (!max.isPresent()) {
            return null;
        }
        return max.get().getDate();
    }

    /**
     * Keeps only listing entries that end in "/". For a last segment starting with "backup_set_",
     * it compares the text after its last "_" with the reference date. For
     * ".../backup_set_5_full_D/", D is compared. The comparison is a plain string comparison, so
     * only strictly smaller values are deleted, and ordering holds only for fixed-width date text.
     */
    private List<String> buildDeleteDataFiles(Long clusterId, String clusterName, Long obClusterId, RemoteBackupStorageConnectInfo connectInfo, ObBackupStorageBaseInfo storage, String latestDataBackupDate) {
        List<String> dataFiles = physicalBackupFileGetter.getFilesByClusterAndType(clusterId, clusterName, obClusterId, connectInfo, storage,
                BackupFileType.DATA);
        log.info("dataFiles={}", dataFiles);
        List<String> deleteDataFiles = new ArrayList<>();
        for (String file : dataFiles) {
            if (!StringUtils.endsWith(file, "/")) {
                continue;
            }
            // Drops the trailing slash, then takes the last segment: "a/b/c/" becomes "a/b/c" and
            // then "c".
            String subPath = StringUtils.substringAfterLast(StringUtils.substringBeforeLast(file, "/"), "/");
            if (StringUtils.startsWith(subPath, "backup_set_")) {
                String date = StringUtils.substringAfterLast(subPath, "_");
                log.debug("subPath={}", subPath);
                if (StringUtils.compare(date, latestDataBackupDate) < 0) {
                    deleteDataFiles.add(file);
                }
            }
        }
        log.info("deleteDataFiles={}", deleteDataFiles);
        return deleteDataFiles;
    }

    /**
     * Keeps directory entries whose last segment contains "_" and starts with neither "backup_"
     * nor "tenant_", then compares the text after the last "_" with the reference date as a
     * string. With independent log storage, tenants are read through tenantInfoConnectInfo and
     * directories listed through fileConnectInfo. Otherwise fileConnectInfo serves both roles, and
     * the caller passes the data connect info there.
     */
    private List<String> buildDeleteLogFiles(Long clusterId, String clusterName, Long obClusterId,
                                             RemoteBackupStorageConnectInfo tenantInfoConnectInfo,
                                             RemoteBackupStorageConnectInfo fileConnectInfo,
                                             ObBackupStorageBaseInfo storage, boolean independentLogStorage,
                                             String latestDataBackupDate) {
        List<String> logFiles = independentLogStorage
                ? physicalBackupFileGetter.getFilesByClusterAndType(clusterId, clusterName, obClusterId, tenantInfoConnectInfo,
                        fileConnectInfo, storage, BackupFileType.LOG)
                : physicalBackupFileGetter.getFilesByClusterAndType(clusterId, clusterName, obClusterId, fileConnectInfo, storage,
                BackupFileType.LOG);
        log.info("logFiles={}", logFiles);
        List<String> deleteLogFiles = new ArrayList<>();
        for (String file : logFiles) {
            if (!StringUtils.endsWith(file, "/")) {
                continue;
            }
            String subPath = StringUtils.substringAfterLast(StringUtils.substringBeforeLast(file, "/"), "/");
            if (StringUtils.contains(subPath, "_")) {
                if (!StringUtils.startsWith(subPath, "backup_") && !StringUtils.startsWith(subPath, "tenant_")) {
                    log.debug("subPath={}", subPath);
                    String date = StringUtils.substringAfterLast(subPath, "_");
                    if (StringUtils.compare(date, latestDataBackupDate) < 0) {
                        deleteLogFiles.add(file);
                    }
                }
            }
        }
        log.info("deleteLogFiles={}", deleteLogFiles);
        return deleteLogFiles;
    }

    private String buildCleanupPath(ObBackupStorageBaseInfo storage, String file) {
        if (!storage.isNfs()) {
            return StringUtils.appendIfMissing(file, "/");
        }

        Path backupRoot = Paths.get(FILE_BACKUP_ROOT);
        Path configuredRoot = Paths.get(storage.getStorageUrl()).normalize();
        ExceptionUtils.require(configuredRoot.isAbsolute() && configuredRoot.startsWith(backupRoot),
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "storageUrl");

        // normalize() folds ".." segments before the startsWith checks, so "/obbackup/nfs/../x"
        // becomes "/obbackup/x" and is judged by where it really points. Path.startsWith compares
        // whole name elements, so "/obbackupX" is not under "/obbackup".
        String rawPath = StringUtils.removeStart(file, "file://");
        Path cleanupPath = Paths.get(rawPath).normalize();
        ExceptionUtils.require(cleanupPath.isAbsolute() && cleanupPath.startsWith(configuredRoot)
                        && !cleanupPath.equals(configuredRoot),
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "storageUrl");
        return "/" + backupRoot.relativize(cleanupPath).toString();
    }

    /**
     * Tries hosts in order and returns true at the first host that reports success. A host that
     * throws is logged and the next one tried. It returns false for an empty host list or when no
     * host succeeds.
     */
    private boolean cleanPhysicalBackupFile(List<Long> hostIdList, RemoteBackupStorageConnectInfo connectInfo, String file) {
        for (Long hostId : hostIdList) {
            try {
                boolean result = backupHostOperationService.cleanPhysicalBackupFile(hostId, connectInfo, file);
                if (result) {
                    return true;
                }
            } catch (Exception e) {
                log.warn("try clean backup file failed, hostId={}, backupFilePath={}", hostId, file, e);
            }
        }
        return false;
    }
}
