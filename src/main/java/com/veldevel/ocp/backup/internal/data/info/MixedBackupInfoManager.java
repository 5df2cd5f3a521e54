/*
 * Combines backup metadata from a logical source and a physical source and returns one merged
 * answer. The logical source is the injected LogicalBackupInfoManager; the physical source is
 * looked up from the factory on every call, based on the connect info, cluster name and cluster
 * id. Data backup lists are joined, log backup maps are merged and fail on a shared key, and
 * tenant id-name maps are merged with physical names winning. The cluster-wide data query and the
 * tenant name info return empty results without asking either source.
 */
package com.veldevel.ocp.backup.internal.data.info;

import com.veldevel.backup.core.data.info.AbstractBackupInfoManager;
import com.veldevel.backup.core.data.info.BackupInfoManager;
import com.veldevel.backup.core.data.model.DataBackupVersionInfo;
import com.veldevel.backup.core.data.model.LogBackupVersionListInfo;
import com.veldevel.backup.core.data.model.TenantNameInfo;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.internal.BackupInfoManagerFactory;

import java.io.FileNotFoundException;
import java.nio.file.NoSuchFileException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class MixedBackupInfoManager extends AbstractBackupInfoManager {

    @Autowired
    private LogicalBackupInfoManager logicalBackupInfoManager;
    /**
     * Spring injects a lazy proxy here, so the factory bean is resolved only when a method first
     * calls it.
     */
    @Lazy
    @Autowired
    private BackupInfoManagerFactory backupInfoManagerFactory;

    @Override
    public List<DataBackupVersionInfo> getDataBackupInfo(String clusterId, Long obClusterId,
            BackupStorageConnectInfo connectInfo) throws Exception {
        // Always empty: only the tenant-scoped overload below gathers data backup versions.
        return Collections.emptyList();
    }

    @Override
    public List<DataBackupVersionInfo> getDataBackupInfo(String clusterName, Long obClusterId, String tenantName,
            Long obTenantId, BackupStorageConnectInfo connectInfo) throws Exception {
        List<DataBackupVersionInfo> dataBackupInfo1 =
                logicalBackupInfoManager.getDataBackupInfo(clusterName, obClusterId, tenantName,
                        obTenantId, connectInfo);
        // The physical manager comes from the factory for this connect info, so each storage can
        // get its own implementation.
        BackupInfoManager physicalBackupInfoManager = backupInfoManagerFactory.getPhysicalBackupInfoManager(connectInfo,
                clusterName, obClusterId);
        List<DataBackupVersionInfo> dataBackupInfo2 =
                physicalBackupInfoManager.getDataBackupInfo(clusterName, obClusterId, tenantName,
                        obTenantId, connectInfo);

        log.debug("dataBackupInfo1 = {}", dataBackupInfo1);
        log.debug("dataBackupInfo2 = {}", dataBackupInfo2);
        // Logical entries come first in the result, followed by the physical ones.
        List<DataBackupVersionInfo> result = mergeDataBackupVersionInfo(dataBackupInfo1, dataBackupInfo2);
        log.debug("result = {}", result);
        return result;
    }

    private List<DataBackupVersionInfo> mergeDataBackupVersionInfo(List<DataBackupVersionInfo> info1,
            List<DataBackupVersionInfo> info2) {
        // Builds a new list with every element of info1 followed by every element of info2,
        // keeping duplicates; for example, lists of sizes 2 and 3 give size 5.
        return ListUtils.union(info1, info2);
    }

    @Override
    public LogBackupVersionListInfo getLogBackupInfo(String clusterName, Long obClusterId, Long obTenantId,
            BackupStorageConnectInfo connectInfo) throws Exception {
        // Passes the same object as both data and log storage, so the reference check in the
        // five-argument overload is false and a missing physical log is never tolerated on this
        // path.
        return getLogBackupInfo(clusterName, obClusterId, obTenantId, connectInfo, connectInfo);
    }

    public LogBackupVersionListInfo getLogBackupInfo(String clusterName, Long obClusterId, Long obTenantId,
            BackupStorageConnectInfo dataConnectInfo, BackupStorageConnectInfo logConnectInfo) throws Exception {
        // The logical part is always read from the data storage, converted with asLocal(), even
        // when logs sit elsewhere.
        LogBackupVersionListInfo logBackupInfo1 =
                logicalBackupInfoManager.getLogBackupInfo(clusterName, obClusterId, obTenantId,
                        dataConnectInfo.asLocal());
        BackupInfoManager physicalBackupInfoManager = backupInfoManagerFactory.getPhysicalBackupInfoManager(logConnectInfo,
                clusterName, obClusterId);
        LogBackupVersionListInfo logBackupInfo2;
        try {
            logBackupInfo2 = physicalBackupInfoManager.getLogBackupInfo(clusterName, obClusterId, obTenantId,
                    logConnectInfo);
        } catch (Exception e) {
            // a separate log storage may hold no physical log backup at all; fall back to the logical part
            if (dataConnectInfo != logConnectInfo && isMissingBackupObject(e)) {
                log.info("physical log backup metadata does not exist in independent storage, "
                        + "clusterName={}, obClusterId={}, obTenantId={}", clusterName, obClusterId, obTenantId);
                return logBackupInfo1;
            }
            throw e;
        }
        log.debug("logBackupInfo1 = {}", logBackupInfo1);
        log.debug("logBackupInfo2 = {}", logBackupInfo2);
        LogBackupVersionListInfo result = mergeLogBackupVersionListInfo(logBackupInfo1, logBackupInfo2);
        log.debug("result = {}", result);
        return result;
    }

    /**
     * Both arguments are used as maps keyed by a number. A key found in both maps makes merge call
     * the remapping function, which throws, so the two key sets must not overlap. A map cannot
     * repeat a key within itself, so only keys shared across the two maps can trigger it.
     */
    private LogBackupVersionListInfo mergeLogBackupVersionListInfo(LogBackupVersionListInfo info1,
            LogBackupVersionListInfo info2) {
        LogBackupVersionListInfo result = new LogBackupVersionListInfo();
        info1.forEach((k, v) -> {
            result.merge(k, v, (v1, v2) -> {
                throw new IllegalStateException(String.format(
                        "fileId %d in logical backup and round %d in physical backup conflicts in one map!", k, k));
            });
        });
        info2.forEach((k, v) -> {
            result.merge(k, v, (v1, v2) -> {
                throw new IllegalStateException(String.format(
                        "fileId %d in logical backup and round %d in physical backup conflicts in one map!", k, k));
            });
        });
        return result;
    }

    /**
     * Walks the cause chain from the exception itself down to the root, so a missing-file error
     * wrapped in other exceptions still counts.
     */
    private boolean isMissingBackupObject(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof FileNotFoundException || current instanceof NoSuchFileException) {
                return true;
            }
        }
        return false;
    }

    @Override
    public TenantNameInfo getTenantNameInfo(String clusterName, Long obClusterId, BackupStorageConnectInfo connectInfo)
            throws Exception {
        // Always returns the empty instance; neither source is consulted for tenant names.
        return TenantNameInfo.empty();
    }

    @Override
    public Map<String, String> getTenantIdNameMap(String clusterName, Long obClusterId,
            BackupStorageConnectInfo connectInfo) throws Exception {
        Map<String, String> tenantIdNameMap1 =
                logicalBackupInfoManager.getTenantIdNameMap(clusterName, obClusterId, connectInfo.asLocal());
        BackupInfoManager physicalBackupInfoManager = backupInfoManagerFactory.getPhysicalBackupInfoManager(connectInfo,
                clusterName, obClusterId);
        Map<String, String> tenantIdNameMap2 =
                physicalBackupInfoManager.getTenantIdNameMap(clusterName, obClusterId, connectInfo);

        log.debug("tenantIdNameMap1 = {}", tenantIdNameMap1);
        log.debug("tenantIdNameMap2 = {}", tenantIdNameMap2);
        Map<String, String> result = mergeTenantIdNameMap(tenantIdNameMap1, tenantIdNameMap2);
        log.debug("result = {}", result);
        return result;
    }

    /**
     * merge keeps the incoming value on a key clash, and map2 is applied last, so physical names
     * override logical ones: {"1001":"a"} and {"1001":"b"} give {"1001":"b"}. The result is a new
     * HashMap, so neither input is changed.
     */
    private Map<String, String> mergeTenantIdNameMap(Map<String, String> map1, Map<String, String> map2) {
        Map<String, String> result = new HashMap<>();
        map1.forEach((k, v) -> {
            result.merge(k, v, ((v1, v2) -> {
                return v2;
            }));
        });
        map2.forEach((k, v) -> {
            result.merge(k, v, ((v1, v2) -> {
                return v2;
            }));
        });
        return result;
    }

}
