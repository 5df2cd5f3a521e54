/*
 * Parses backup metadata from storage into cluster-level and tenant-level backup info by passing
 * the mixed backup info manager to BackupInfoServiceImpl. The overloads that take one connection
 * pass that same object as both the data and the log connection, so reference equality between the
 * two later means the storage is shared. The list variant points the data connection at each
 * cluster's root URI, derives that cluster's log connection, and runs the single-cluster path,
 * dropping null results. Before each parse, a data connection paired with a different log
 * connection is validated against the advanced physical backup info manager.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.mixed;

import com.veldevel.backup.core.data.info.BackupInfoManager;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.BackupParserService;
import com.veldevel.ocp.backup.internal.BackupInfoManagerFactory;
import com.veldevel.ocp.backup.internal.data.info.BackupInfoServiceImpl;
import com.veldevel.ocp.backup.internal.data.info.MixedBackupInfoManager;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.internal.utils.RestoreUtils;
import com.veldevel.ocp.backup.model.BackupFileClusterInfo;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.dto.response.ObClusterBackupInfo;
import com.veldevel.ocp.backup.model.dto.response.ObTenantBackupInfo;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class MixedBackupParser implements BackupParserService {

    @Autowired
    private BackupInfoServiceImpl backupInfoService;
    @Autowired
    private BackupModelConvertService backupModelConvertService;
    /**
     * Every parse in this class reads storage through this manager, whatever kind of storage the
     * connections point at.
     */
    @Autowired
    private MixedBackupInfoManager mixedBackupInfoManager;
    @Autowired
    private RestoreUtils restoreUtils;
    /**
     * Used only by the check at the bottom, which compares manager instances it hands out.
     */
    @Autowired
    private BackupInfoManagerFactory backupInfoManagerFactory;

    /**
     * Passing one object twice makes dataConnectInfo == logConnectInfo hold in the four-argument
     * variant, so each cluster's log connection is its data connection and the independent-storage
     * check is skipped.
     */
    @Override
    public List<ObClusterBackupInfo> parseObBackupInfo(List<BackupFileClusterInfo> clusterInfoList,
            QueryTimeScope timeScope, BackupStorageConnectInfo connectInfo) {
        return parseObBackupInfo(clusterInfoList, timeScope, connectInfo, connectInfo);
    }

    @Override
    public List<ObClusterBackupInfo> parseObBackupInfo(List<BackupFileClusterInfo> clusterInfoList,
            QueryTimeScope timeScope, BackupStorageConnectInfo dataConnectInfo,
            BackupStorageConnectInfo logConnectInfo) {
        // Results keep the input order, and an empty cluster list yields an empty result.
        List<ObClusterBackupInfo> obClusterBackupInfoList = new ArrayList<>();
        for (BackupFileClusterInfo backupCluster : clusterInfoList) {
            OcpBackupObject ocpBackupObject = this.backupModelConvertService
                    .convertToOcpBackupObject(backupCluster.getObBackupObject());

            // One base connection serves many clusters, because each cluster's data connection is
            // the caller's connection rebound to that cluster's root URI.
            BackupStorageConnectInfo clusterDataConnectInfo = dataConnectInfo.withUri(backupCluster.getRootUri());

            // build backup cluster storage info
            BackupStorageConnectInfo clusterLogConnectInfo =
                    dataConnectInfo == logConnectInfo
                            ? clusterDataConnectInfo
                            : this.restoreUtils.normalizeOfflineClusterConnectInfo(
                                    BackupMode.PHYSICAL_BACKUP, backupCluster.getObClusterId(), logConnectInfo);

            // When storage is shared, the log connection passed here is the same object as the
            // data connection, so the check inside returns at once. Otherwise it was normalized
            // for this cluster id under PHYSICAL_BACKUP, and the check runs.
            ObClusterBackupInfo obClusterBackupInfo = this.parseObClusterBackupInfo(
                    ocpBackupObject,
                    timeScope,
                    clusterDataConnectInfo,
                    clusterLogConnectInfo);
            log.info("parseObBackupInfo, backupCluster={}, obClusterBackupInfo={}",
                    backupCluster, obClusterBackupInfo);

            // A null parse result is still logged above but is left out of the returned list.
            if (obClusterBackupInfo != null) {
                obClusterBackupInfoList.add(obClusterBackupInfo);
            }
        }
        return obClusterBackupInfoList;
    }

    @Override
    public ObClusterBackupInfo parseObClusterBackupInfo(
            OcpBackupObject ocpBackupObject,
            QueryTimeScope timeScope,
            BackupStorageConnectInfo connectInfo) {
        // Same shared-storage convention as the list variant: one object for both connections
        // means no independent log storage.
        return parseObClusterBackupInfo(ocpBackupObject, timeScope, connectInfo, connectInfo);
    }

    @Override
    public ObClusterBackupInfo parseObClusterBackupInfo(
            OcpBackupObject ocpBackupObject,
            QueryTimeScope timeScope,
            BackupStorageConnectInfo dataConnectInfo,
            BackupStorageConnectInfo logConnectInfo) {
        // Validation runs before delegation, so an unsupported data/log split is rejected before
        // any backup info is read.
        this.checkIndependentLogStorageSupported(ocpBackupObject, dataConnectInfo, logConnectInfo);
        return this.backupInfoService.parseObClusterBackupInfo(
                mixedBackupInfoManager,
                ocpBackupObject,
                timeScope,
                dataConnectInfo,
                logConnectInfo,
                true);
    }

    @Override
    public ObTenantBackupInfo parseObTenantBackupInfo(
            OcpBackupObject ocpBackupObject,
            QueryTimeScope timeScope,
            BackupStorageConnectInfo connectInfo) {
        return parseObTenantBackupInfo(ocpBackupObject, timeScope, connectInfo, connectInfo);
    }

    @Override
    public ObTenantBackupInfo parseObTenantBackupInfo(
            OcpBackupObject ocpBackupObject,
            QueryTimeScope timeScope,
            BackupStorageConnectInfo dataConnectInfo,
            BackupStorageConnectInfo logConnectInfo) {
        // Tenant parsing applies the same split-storage rule as cluster parsing.
        this.checkIndependentLogStorageSupported(ocpBackupObject, dataConnectInfo, logConnectInfo);
        return this.backupInfoService.parseObTenantBackupInfo(
                mixedBackupInfoManager,
                ocpBackupObject,
                timeScope,
                dataConnectInfo,
                logConnectInfo);
    }

    // Separate data and log storages are only accepted when the data storage
    // is read by the advanced physical backup info manager.
    private void checkIndependentLogStorageSupported(
            OcpBackupObject backupObject,
            BackupStorageConnectInfo dataConnectInfo,
            BackupStorageConnectInfo logConnectInfo) {
        // The comparison is by reference, so two distinct objects that describe the same storage
        // still count as independent and are checked.
        if (dataConnectInfo == logConnectInfo) {
            return;
        }
        // The physical manager is chosen from the data connection together with the cluster name
        // and id.
        BackupInfoManager physicalBackupInfoManager = this.backupInfoManagerFactory
                .getPhysicalBackupInfoManager(
                        dataConnectInfo,
                        backupObject.getClusterName(),
                        backupObject.getObClusterId());
        // The resolved manager must be the factory's advanced instance. Any other manager fails
        // the request with BACKUP_COMMON_REQUEST_PARAMETER_INVALID, naming logStorageMode.
        ExceptionUtils.require(
                physicalBackupInfoManager == this.backupInfoManagerFactory.getPhysicalAdvancedBackupInfoManager(),
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "logStorageMode");
    }
}
