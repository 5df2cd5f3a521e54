/*
 * Asks a backup host to dump a backup file, or a check-file result, and returns what that host
 * sends back. The hosts listed on the remote connect info are tried in order. For each host, the
 * cluster's OS user and install path are looked up in metadata. A host with no install path is
 * skipped, and a host whose call throws is logged before the next one is tried. The first
 * successful result is returned; if every host is skipped or fails, an UnexpectedException
 * carrying the host list and the path is thrown.
 */
package com.veldevel.ocp.backup.internal.data.file.physical;

import com.veldevel.backup.core.data.file.IBackupFileDumper;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.agent.BackupHostOperationService;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.service.task.business.cluster.helper.ObPathHelper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BackupFileDumper implements IBackupFileDumper {

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;
    @Autowired
    private BackupHostOperationService backupHostOperationService;

    /**
     * Resolves the relative path against the storage's bare URL with java.nio Paths, then prepends
     * the storage type's prefix. For example, bare URL "/data/bk" and path "a/b" give the prefix
     * followed by "/data/bk/a/b". Path.resolve returns the given path unchanged when it is already
     * absolute.
     */
    public String getBackupFilePath(BackupStorageConnectInfo connectInfo, Path path) {
        Path fullPath = Paths.get(connectInfo.getBareUrl()).resolve(path);
        return connectInfo.getStorageType().getPrefix() + fullPath.toString();
    }

    private List<Long> getBackupHostIdList(BackupStorageConnectInfo connectInfo) {
        // Both dump methods depend on this cast, so a connectInfo that is not a
        // RemoteBackupStorageConnectInfo fails with ClassCastException before any host is tried.
        RemoteBackupStorageConnectInfo remoteConnectInfo = (RemoteBackupStorageConnectInfo) connectInfo;
        return remoteConnectInfo.getHostIdList();
    }

    /**
     * Returns the pair (OS user, install path). When metadata has no cluster attributes for the
     * host, both sides are null, and callers read a null right side as "skip this host".
     */
    private Pair<String, ObPath> getObUserAndPath(Long hostId) {
        Optional<ClusterAttributes> attributes = backupOcpMetaDaoManager.getClusterAttributesFromHostId(hostId);
        if (attributes.isPresent()) {
            ClusterAttributes attribute = attributes.get();
            return Pair.of(attribute.getOperatingSystemUser(),
                    ObPathHelper.getObPathFromClusterAttributes(attribute));
        }
        return Pair.of(null, null);
    }

    @Override
    public String dumpBackupFile(BackupStorageConnectInfo connectInfo, Path path) {
        String backupFilePath = getBackupFilePath(connectInfo, path);
        List<Long> hostIdList = getBackupHostIdList(connectInfo);
        // With an empty host list the loop never runs, and the method goes straight to the final
        // warning and exception.
        for (Long hostId : hostIdList) {
            Pair<String, ObPath> pair = getObUserAndPath(hostId);
            if (pair.getRight() == null) {
                log.warn("ob install path can not be found on hostId={}, so skip it!", hostId);
                continue;
            }
            try {
                // The pair's right side (install path) is passed before its left side (OS user),
                // matching the service's parameter order.
                return backupHostOperationService.dumpBackupFile(hostId, pair.getRight(), pair.getLeft(),
                        connectInfo, backupFilePath);
            } catch (Exception e) {
                log.warn("try dump backup file failed, hostId={}, backupFilePath={}", hostId, backupFilePath, e);
            }
        }
        log.warn("try dump backup file all failed, hostIdList={}, backupFilePath={}", hostIdList, backupFilePath);
        throw new UnexpectedException(ErrorCodes.BACKUP_FILE_DUMP_FILE_ERROR, hostIdList, backupFilePath);
    }

    /**
     * Uses the same host failover as dumpBackupFile, but passes the uri through as given rather
     * than building it with getBackupFilePath, and calls the check variant of the host operation.
     */
    public String dumpCheckFileResult(BackupStorageConnectInfo connectInfo, String uri) {
        List<Long> hostIdList = getBackupHostIdList(connectInfo);
        for (Long hostId : hostIdList) {
            Pair<String, ObPath> pair = getObUserAndPath(hostId);
            if (pair.getRight() == null) {
                log.warn("ob install path can not be found on hostId={}, so skip it!", hostId);
                continue;
            }
            try {
                return backupHostOperationService.dumpBackupFileCheck(hostId, pair.getRight(), pair.getLeft(),
                        connectInfo, uri);
            } catch (Exception e) {
                log.warn("try dump backup file failed, hostId={}, backupFilePath={}", hostId, uri, e);
            }
        }
        log.warn("try dump backup file all failed, hostIdList={}, backupFilePath={}", hostIdList, uri);
        throw new UnexpectedException(ErrorCodes.BACKUP_FILE_DUMP_FILE_ERROR, hostIdList, uri);
    }

}
