/*
 * Builds per-tenant backup directory URIs and lists the physical backup entries under them through
 * backup hosts. The listing reads the tenant id-to-name map from the cluster's backup info, then
 * builds one directory URI per tenant id for the requested file type. The directory layout is
 * chosen by the cluster's version, and the per-tenant listings are concatenated into one list. If
 * the tenant map cannot be read, the result is empty; a tenant whose hosts all fail contributes
 * nothing.
 */
package com.veldevel.ocp.backup.internal.data.file.physical;

import com.veldevel.backup.core.data.info.BackupInfoManager;
import com.veldevel.ocp.backup.internal.BackupInfoManagerFactory;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.agent.BackupHostOperationService;
import com.veldevel.ocp.backup.internal.enums.BackupFileType;
import com.veldevel.ocp.backup.internal.operation.model.ObBackupStorageDestInfo;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.executor.model.backup.ListPhysicalFileMode;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PhysicalBackupFileGetter {

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;
    @Autowired
    private BackupInfoManagerFactory backupInfoManagerFactory;
    @Autowired
    private BackupHostOperationService backupHostOperationService;

    /**
     * Joins the parts with "/". For example, root "r", cluster "c1", obClusterId 7, tenant 1001
     * and a type dir "d" give "r/c1/7/tenant_incarnation_1/1001/d", with no trailing slash.
     */
    public String getTenantBackupUriNew(ObBackupStorageDestInfo backupDest,
            String sanitizedCompleteStorageUrl) {
        return String.join("/",
                sanitizedCompleteStorageUrl,
                backupDest.getClusterName(),
                String.valueOf(backupDest.getObClusterId()),
                "tenant_incarnation_1",
                String.valueOf(backupDest.getObTenantId()),
                backupDest.getFileType().getDirName());
    }

    /**
     * Same join as getTenantBackupUriNew, but with "incarnation_1" as the fourth segment, giving
     * "r/c1/7/incarnation_1/1001/d" for the same inputs.
     */
    public String getTenantBackupUri(ObBackupStorageDestInfo backupDest,
            String sanitizedCompleteStorageUrl) {
        return String.join("/",
                sanitizedCompleteStorageUrl,
                backupDest.getClusterName(),
                String.valueOf(backupDest.getObClusterId()),
                "incarnation_1",
                String.valueOf(backupDest.getObTenantId()),
                backupDest.getFileType().getDirName());
    }


    /**
     * Looks up the cluster by its OCP id to read its version, then appends "/" so the URI names a
     * directory for the host listing.
     */
    public String getTenantBackupUri(Long clusterId, ObBackupStorageDestInfo backupDest, String storageUrl) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        String tenantBackupUri;
        // clusters after 4.0.0.0 use the tenant_incarnation_1 directory layout
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            tenantBackupUri = getTenantBackupUriNew(backupDest, storageUrl) + "/";
        } else {
            tenantBackupUri = getTenantBackupUri(backupDest, storageUrl) + "/";
        }
        return tenantBackupUri;
    }

    /**
     * Uses the same connect info both for reading the tenant list and for listing files.
     */
    public List<String> getFilesByClusterAndType(Long clusterId, String clusterName, Long obClusterId,
                                                 RemoteBackupStorageConnectInfo connectInfo,
                                                 ObBackupStorageBaseInfo storage, BackupFileType backupFileType) {
        return getFilesByClusterAndType(clusterId, clusterName, obClusterId, connectInfo, connectInfo, storage, backupFileType);
    }

    /**
     * Reads the tenant map through tenantInfoConnectInfo but lists files through fileConnectInfo,
     * so log storage can be listed using the tenant list kept in data storage. Tenant ids are
     * parsed with Long.parseLong, and a non-numeric key throws NumberFormatException out of this
     * method.
     */
    public List<String> getFilesByClusterAndType(Long clusterId, String clusterName, Long obClusterId,
                                                 RemoteBackupStorageConnectInfo tenantInfoConnectInfo,
                                                 RemoteBackupStorageConnectInfo fileConnectInfo,
                                                 ObBackupStorageBaseInfo storage, BackupFileType backupFileType) {
        BackupInfoManager backupInfoManager = backupInfoManagerFactory.getPhysicalBackupInfoManager(
                tenantInfoConnectInfo, clusterName, obClusterId);
        Map<String, String> tenantIdNameMap;
        try {
            tenantIdNameMap = backupInfoManager.getTenantIdNameMap(clusterName, obClusterId, tenantInfoConnectInfo);
        } catch (Exception e) {
            log.error("getTenantIdNameMap failed! clusterName={}, obClusterId={}", clusterName, obClusterId);
            // An empty result makes callers such as the cleaner delete nothing for this file type.
            return Collections.emptyList();
        }
        List<String> files = new ArrayList<>();
        for (String obTenantIdStr : tenantIdNameMap.keySet()) {
            ObBackupStorageDestInfo storageDest = ObBackupStorageDestInfo.builder()
                    .clusterName(clusterName)
                    .obClusterId(obClusterId)
                    .obTenantId(Long.parseLong(obTenantIdStr))
                    .fileType(backupFileType)
                    .build();
            String tenantBackupUri = getTenantBackupUri(clusterId, storageDest, storage.getSanitizedCompleteStorageUrl());
            List<String> tenantFiles = getFilesByHosts(fileConnectInfo, tenantBackupUri);
            files.addAll(tenantFiles);
        }
        return files;
    }

    /**
     * Returns the listing from the first host whose call does not throw, even if that listing is
     * empty. It returns an empty list when every host fails or the host list is empty.
     */
    private List<String> getFilesByHosts(RemoteBackupStorageConnectInfo connectInfo,
            String tenantBackupUri) {
        for (Long hostId : connectInfo.getHostIdList()) {
            try {
                return backupHostOperationService.listPhysicalBackupFiles(hostId, connectInfo, tenantBackupUri,
                        ListPhysicalFileMode.ONLY_DIRECT);
            } catch (Exception e) {
                log.error("listPhysicalBackupFiles failed!", e);
            }
        }
        return Collections.emptyList();
    }

}
