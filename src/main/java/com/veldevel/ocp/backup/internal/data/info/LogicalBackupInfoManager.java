/*
 * Reads logical backup metadata from backup storage by building paths of the form storage URI,
 * cluster name and fixed directory names joined with "/", and reading text files through
 * BackupFileManager. It yields a tenant map from all_tenant_id_list and the successful data backup
 * versions from a tenant's backup_info whose base data files still exist. It also builds log
 * backup intervals from the index files, checkpoint and meta file under inc_data/<tenant>/0/. Each
 * method that takes a connect info resolves a null one from the cluster name through
 * BackupStorageConnectManager, and a missing metadata file yields an empty result instead of an
 * error.
 */
package com.veldevel.ocp.backup.internal.data.info;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.veldevel.backup.core.data.info.AbstractBackupInfoManager;
import com.veldevel.backup.core.data.model.DataBackupVersionInfo;
import com.veldevel.backup.core.data.model.LogBackupVersionListInfo;
import com.veldevel.backup.core.data.model.TenantNameInfo;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.internal.data.file.common.BackupFileManager;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConnectManager;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.info.LogBackupCheckpointFileInfo;
import com.veldevel.ocp.backup.model.info.LogBackupMetaFileInfo;
import com.veldevel.ocp.backup.model.info.LogicalLogBackupVersionListInfo;
import com.veldevel.ocp.backup.utils.BackupUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class LogicalBackupInfoManager extends AbstractBackupInfoManager {
    private static final String DEFAULT_BACKUP_URI_SPLIT = "/";
    private static final String ALL_TENANT_ID_LIST = "all_tenant_id_list";
    public static final String INC_DATA_DIR = "inc_data";
    private static final String INDEX_FILE_NAME = "indexfile";
    private static final String INDEX_DATA_NAME = "indexdata";
    private static final String CHECKPOINT = "checkpoint";
    private static final String TENANT_ID = "tenant_id";
    private static final String BACKUP_INFO = "backup_info";
    private static final String META_FILE_POSTFIX = ".meta";

    @Autowired
    private BackupFileManager backupFileManager;

    @Autowired
    private BackupStorageConnectManager backupStorageConnectManager;

    /**
     * The value is kept as a String and parsed with Integer.parseInt each time getLogBackupInfo
     * runs, so a non-integer value fails only there, with a NumberFormatException. The default is
     * 10.
     */
    @Value("${ocp.backup.logical.log.meta.time.continuity.threshold.seconds:10}")
    private String logicalLogMetaThresholdSeconds;

    /**
     * Always returns TenantNameInfo.empty(), whatever the arguments.
     */
    @Override
    public TenantNameInfo getTenantNameInfo(String clusterName, Long obClusterId,
        BackupStorageConnectInfo connectInfo) throws Exception {
        // not supported yet.
        return TenantNameInfo.empty();
    }

    @Override
    public Map<String, String> getTenantIdNameMap(String obClusterName, Long obClusterId,
        BackupStorageConnectInfo connectInfo) throws Exception {

        if (connectInfo == null) {
            connectInfo = backupStorageConnectManager.getBackupConnectInfo(obClusterName);
        }
        // With storage URI "S" and cluster "c1" this reads "S/c1/all_tenant_id_list".
        String uri = StringUtils.join(new String[] {connectInfo.getUri(), obClusterName, ALL_TENANT_ID_LIST},
            DEFAULT_BACKUP_URI_SPLIT);
        if (!backupFileManager.doesFileExist(uri, connectInfo)) {
            log.warn("cannot get tenant name id map, no such file={}", uri);
            return Collections.emptyMap();
        }
        String content = backupFileManager.getContentWithBreakLine(uri, connectInfo);
        Map<String, String> tenantIdMap = new HashMap<>();
        // Each line is split on ":" and only the first two fields are kept. So "1001:t1" maps
        // "1001" to "t1", "1:a:b" maps "1" to "a", and a line without ":" is skipped. For a
        // repeated first field, the later line wins.
        for (String line : content.split("\n")) {
            if (line.split(":").length >= 2) {
                tenantIdMap.put(line.split(":")[0], line.split(":")[1]);
            }
        }
        return tenantIdMap;
    }

    /**
     * This overload ignores its arguments and always returns an empty list.
     */
    @Override
    public List<DataBackupVersionInfo> getDataBackupInfo(String clusterId, Long obClusterId,
        BackupStorageConnectInfo connectInfo) throws Exception {
        return Collections.emptyList();
    }

    @Override
    public List<DataBackupVersionInfo> getDataBackupInfo(String clusterName, Long obClusterId, String tenantName,
        Long obTenantId, BackupStorageConnectInfo connectInfo) throws Exception {
        if (connectInfo == null) {
            connectInfo = backupStorageConnectManager.getBackupConnectInfo(clusterName);
        }
        // if obTenantId is null, use 0.
        if (obTenantId == null) {
            obTenantId = 0L;
        }
        // With storage URI "S", cluster "c1" and tenant id 0, the path is
        // "S/c1/tenant_id/0/backup_info".
        String uri = StringUtils.join(new String[] {connectInfo.getUri(), clusterName, TENANT_ID,
                String.valueOf(obTenantId), BACKUP_INFO},
            DEFAULT_BACKUP_URI_SPLIT);
        if (!backupFileManager.doesFileExist(uri, connectInfo)) {
            log.warn("cannot get data backup info, no such file={}", uri);
            return Collections.emptyList();
        }
        String content = backupFileManager.getContentWithBreakLine(uri, connectInfo);

        if (StringUtils.isEmpty(content)) {
            return Collections.emptyList();
        }

        String[] majorVersion = content.split("\n");
        List<DataBackupVersionInfo> dataBackupVersionList = new ArrayList<>();
        for (String version : majorVersion) {
            // Lines with fewer than four "_"-separated fields, such as "a_b_c", are dropped before
            // DataBackupVersionInfo parses them.
            if (!StringUtils.isEmpty(version) && version.split("_").length >= 4) {
                DataBackupVersionInfo dataBackupVersion = new DataBackupVersionInfo(version);
                // keep only successful backup infos.
                if (dataBackupVersion.getBackupResult() == 0) {
                    dataBackupVersionList.add(dataBackupVersion);
                }
            }
        }
        // For remote storage with two or more candidate versions, one non-recursive listing of the
        // cluster directory replaces a per-version existence check. getFileName reduces the listed
        // entries to bare names, and each version is kept when its base data file name is among
        // them, in the order read from backup_info.
        if (connectInfo instanceof RemoteBackupStorageConnectInfo && dataBackupVersionList.size() >= 2) {
            String fullUri = StringUtils.join(new String[] {connectInfo.getUri(), clusterName}, DEFAULT_BACKUP_URI_SPLIT);
            Set<String> baseDataFilenames = backupFileManager.getFileListNoRecursively(fullUri, connectInfo).stream()
                    .map(this::getFileName)
                    .collect(Collectors.toSet());

            log.debug("baseDataFilenames = {}", baseDataFilenames);

            List<DataBackupVersionInfo> majorVersionList = new LinkedList<>();
            for (DataBackupVersionInfo dataBackupVersion : dataBackupVersionList) {
                if (baseDataFilenames.contains(dataBackupVersion.getBaseDataFileName())) {
                    log.debug("add {} into majorVersionList!", dataBackupVersion);
                    majorVersionList.add(dataBackupVersion);
                }
            }
            return majorVersionList;
        }

        // Otherwise, for non-remote storage or at most one version, each version is kept only if
        // "S/c1/<base data file name>" exists, with one doesFileExist call per version.
        List<DataBackupVersionInfo> majorVersionList = new LinkedList<>();
        for (DataBackupVersionInfo dataBackupVersion : dataBackupVersionList) {
            String fullUri = StringUtils.join(
                    new String[] {connectInfo.getUri(), clusterName, dataBackupVersion.getBaseDataFileName()},
                    DEFAULT_BACKUP_URI_SPLIT);
            if (backupFileManager.doesFileExist(fullUri, connectInfo)) {
                majorVersionList.add(dataBackupVersion);
            }
        }
        return majorVersionList;
    }

    private LogBackupCheckpointFileInfo getCheckpointInfo(String backupUriPrefix, BackupStorageConnectInfo connectInfo)
        throws Exception {
        // This is plain concatenation, so backupUriPrefix must end with "/". getLogBackupInfo
        // passes baseUri, which does.
        String checkpointUri = backupUriPrefix + CHECKPOINT;
        String content = backupFileManager.getContentWithBreakLine(checkpointUri, connectInfo);
        return new LogBackupCheckpointFileInfo(content);
    }

    private LogBackupMetaFileInfo getMetaFileInfo(String metaUri, BackupStorageConnectInfo connectInfo)
        throws Exception {
        // The file id is appended before the suffix: for baseUri ".../0/" and id 5 this reads
        // ".../0/5.meta".
        String content = backupFileManager.getContentWithBreakLine(metaUri + META_FILE_POSTFIX, connectInfo);
        return new LogBackupMetaFileInfo(content);
    }

    private String readIndexFiles(String uri, BackupStorageConnectInfo backupStorageConnectInfo) throws Exception {
        // Up to three attempts are made when any exception occurs. Each attempt re-lists and
        // rebuilds the content from scratch, so nothing from a failed attempt is kept. After the
        // third failure, retryer.call throws instead of returning.
        Retryer<String> retryer = RetryerBuilder.<String>newBuilder()
                .retryIfException()
                .withStopStrategy(StopStrategies.stopAfterAttempt(3))
                .build();
        return retryer.call(() -> {
            List<String> indexFileList = new ArrayList<>();
            try {
                log.info("read log backup info from {}, backupStorageConnectInfo={} ", uri, backupStorageConnectInfo);
                // The inner catch blocks only log and rethrow, which leaves the retry decision to
                // the retryer.
                indexFileList = backupFileManager.getFileListRecursively(uri, backupStorageConnectInfo);
            } catch (Exception e) {
                log.warn("getFileListRecursively failed!", e);
                throw e;
            }
            log.info("index data dir contains " + indexFileList.toString());
            // Entries are filtered by BackupUtils.filterInvalidFile before reading, and the
            // contents of the remaining files are concatenated in list order with no separator
            // added here.
            indexFileList = BackupUtils.filterInvalidFile(indexFileList);
            log.info("after filter, index data dir contains " + indexFileList.toString());
            StringBuilder fileContent = new StringBuilder();
            for (String indexFile : indexFileList) {
                log.info("reading from indexdata file: " + indexFile);
                try {
                    fileContent.append(backupFileManager.getContentWithBreakLine(indexFile, backupStorageConnectInfo));
                } catch (Exception e) {
                    log.warn(ExceptionUtils.getStackTrace(e));
                    throw e;
                }
            }
            return fileContent.toString();
        });
    }

    @Override
    public LogBackupVersionListInfo getLogBackupInfo(String clusterName, Long obClusterId, Long obTenantId,
        BackupStorageConnectInfo connectInfo) throws Exception {
        if (connectInfo == null) {
            connectInfo = backupStorageConnectManager.getBackupConnectInfo(clusterName);
        }

        // With storage URI "S", cluster "c1" and tenant 7 this is "S/c1/inc_data/7". Unlike
        // getDataBackupInfo, a null tenant id is not replaced with 0 here.
        String tenantBaseUri =
            StringUtils.join(new Object[] {connectInfo.getUri(), clusterName, INC_DATA_DIR, obTenantId},
                DEFAULT_BACKUP_URI_SPLIT);
        if (!backupFileManager.doesFileExist(tenantBaseUri, connectInfo)) {
            log.warn("cannot get log backup info, no such file={}", tenantBaseUri);
            return new LogBackupVersionListInfo(); // log backup is not dumped by OB yet.
        }

        // todo 此逻辑在logicBackup每次重启后，只读了第一个数字文件夹, 需进一步优化

        String baseUri = StringUtils.join(new Object[] {tenantBaseUri, 0}, DEFAULT_BACKUP_URI_SPLIT)
            + DEFAULT_BACKUP_URI_SPLIT;
        if (!backupFileManager.doesFileExist(baseUri, connectInfo)) {
            log.warn("cannot get log backup info, no such file={}", baseUri);
            return new LogBackupVersionListInfo(); // log backup is not dumped by OB yet.
        }

        String indexFileUri = baseUri + INDEX_FILE_NAME;
        String indexDataUri = baseUri + INDEX_DATA_NAME;

        // A single indexfile takes precedence. Otherwise the indexdata directory is read through
        // readIndexFiles, and the assignment inside the condition sets content. If neither exists,
        // content stays empty and is still parsed.
        String content = "";
        if (backupFileManager.doesFileExist(indexFileUri, connectInfo)) {
            log.info("read log backup info from {}", indexFileUri);
            content = backupFileManager.getContentWithBreakLine(indexFileUri, connectInfo);
        } else if (backupFileManager.doesFileExist(indexDataUri, connectInfo) &&
            StringUtils.isNotEmpty(content = readIndexFiles(indexDataUri, connectInfo))) {
            log.info("reading index data from " + indexDataUri);
        }
        LogicalLogBackupVersionListInfo logBackupVersionListInfo =
            new LogicalLogBackupVersionListInfo(content, Integer.parseInt(logicalLogMetaThresholdSeconds));
        // The checkpoint gives the backup data file id whose meta file supplies the min and max
        // transaction timestamps for one more logical interval.
        LogBackupCheckpointFileInfo checkpointInfo= getCheckpointInfo(baseUri, connectInfo);

        LogBackupMetaFileInfo metaFileInfo = getMetaFileInfo(baseUri + checkpointInfo.getBackupDataFileId(), connectInfo);
        logBackupVersionListInfo.addLogicalInterval(checkpointInfo.getBackupDataFileId(),
            metaFileInfo.getMetaMinTransTimestamp(), metaFileInfo.getMetaMaxTransTimestamp(),
            Integer.parseInt(logicalLogMetaThresholdSeconds));

        // This builds the same path as baseUri, and it is the directory that the callbacks below
        // are applied to.
        String fullUri = StringUtils.join(new Object[] {connectInfo.getUri(), clusterName, INC_DATA_DIR, obTenantId, 0},
            DEFAULT_BACKUP_URI_SPLIT) + DEFAULT_BACKUP_URI_SPLIT;

        // filterByInvalidFile receives isValidFile and listFileIds as lookups to use against that
        // directory.
        return logBackupVersionListInfo.filterByInvalidFile(this::isValidFile, this::listFileIds, fullUri,
            connectInfo);
    }

    /**
     * Any exception from the existence check is logged and treated as a missing file.
     */
    private boolean isValidFile(String fullUri, BackupStorageConnectInfo backupStorageConnectInfo) {
        try {
            return backupFileManager.doesFileExist(fullUri, backupStorageConnectInfo);
        } catch (Exception e) {
            log.warn(ExceptionUtils.getStackTrace(e));
            return false;
        }
    }

    /**
     * Only entries whose bare name is all digits are kept and parsed: a listing of ".../0/12" and
     * ".../0/checkpoint" gives {12}. Any failure, including a digit string too long for a long,
     * returns an empty set without logging.
     */
    private Set<Long> listFileIds(String fullUri, BackupStorageConnectInfo backupStorageConnectInfo) {
        try {
            List<String> filenames = backupFileManager.getFileListNoRecursively(fullUri, backupStorageConnectInfo);
            return filenames.stream()
                    .map(this::getFileName)
                    .filter(StringUtils::isNumeric)
                    .map(Long::parseLong)
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            return Collections.emptySet();
        }
    }

    /**
     * Strips the BACKUP_STORAGE_OSS prefix and then the BACKUP_STORAGE_COS prefix from the start
     * of the URI, and returns the last path segment via java.io.File. For example,
     * "<prefix>bucket/c1/base_1" gives "base_1".
     */
    private String getFileName(String fullUri) {
        String uri = fullUri;
        uri = StringUtils.removeStart(uri, BackupStorageType.BACKUP_STORAGE_OSS.getPrefix());
        uri = StringUtils.removeStart(uri, BackupStorageType.BACKUP_STORAGE_COS.getPrefix());
        return new File(uri).getName();
    }
}
