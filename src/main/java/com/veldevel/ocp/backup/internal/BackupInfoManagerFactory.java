/*
 * Chooses which BackupInfoManager reads a backup's metadata: the logical manager, the mixed
 * manager for physical strategies that were once logical, or one of two physical managers. The two
 * physical managers are built once in init from the injected dumper and file manager, and both
 * public selectors send physical cases through the three-argument getPhysicalBackupInfoManager.
 * That method decides by the cluster's OB version when the cluster is recorded in the metadata,
 * and otherwise by whether the cluster's directory exists in backup storage.
 */
package com.veldevel.ocp.backup.internal;

import com.veldevel.backup.core.data.info.BackupInfoManager;
import com.veldevel.backup.core.data.info.PhysicalBackupInfoManager;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.internal.data.file.physical.BackupFileDumper;
import com.veldevel.ocp.backup.internal.data.file.physical.PhysicalBackupFileManager;
import com.veldevel.ocp.backup.internal.data.info.LogicalBackupInfoManager;
import com.veldevel.ocp.backup.internal.data.info.MixedBackupInfoManager;
import com.veldevel.ocp.backup.internal.data.info.PhysicalSecondaryBackupInfoManager;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import jakarta.annotation.PostConstruct;

import java.nio.file.Path;
import java.util.Optional;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class BackupInfoManagerFactory {
    @Autowired
    private BackupFileDumper backupFileDumper;

    @Autowired
    private PhysicalBackupFileManager backupFileManager;

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    @Autowired
    private MixedBackupInfoManager mixedBackupInfoManager;

    @Autowired
    private LogicalBackupInfoManager logicalBackupInfoManager;

    @Getter
    private PhysicalBackupInfoManager physicalBackupInfoManager;

    @Getter
    private PhysicalSecondaryBackupInfoManager physicalAdvancedBackupInfoManager;

    /**
     * Runs after field injection, so the dumper and file manager are available; both physical
     * managers share those same two instances, and the Lombok getters return null until this has
     * run.
     */
    @PostConstruct
    public void init() {
        this.physicalBackupInfoManager = new PhysicalBackupInfoManager(backupFileDumper, backupFileManager);
        this.physicalAdvancedBackupInfoManager =
                new PhysicalSecondaryBackupInfoManager(backupFileDumper, backupFileManager);
    }

    /**
     * Overloads the Lombok getter of the same name; this version picks a physical manager for one
     * cluster rather than returning the field.
     */
    public BackupInfoManager getPhysicalBackupInfoManager(BackupStorageConnectInfo connectInfo,
            String clusterName, Long obClusterId) {
        Optional<ObClusterEntity> cluster = backupOcpMetaDaoManager
                .getClusterByObClusterIdAndName(obClusterId, clusterName);
        if (cluster.isPresent()) {
            if (ObSdkUtils.versionAfter(cluster.get().getObVersion(), "4.0.0.0")) {
                return physicalAdvancedBackupInfoManager;
            } else {
                return physicalBackupInfoManager;
            }
        } else {
            // With no metadata row to go by, storage is probed instead: the path is the cluster
            // directory as laid out by the plain physical manager, and if it exists that manager
            // is used, otherwise the secondary one.
            Path clusterPath = physicalBackupInfoManager.getClusterPath(clusterName, obClusterId);
            try {
                if (backupFileManager.fileExists(connectInfo, clusterPath)) {
                    return physicalBackupInfoManager;
                } else {
                    return physicalAdvancedBackupInfoManager;
                }
            } catch (Exception e) {
                log.error("catch exception caused by {}", e.getMessage(), e);
                throw new UnexpectedException(ErrorCodes.BACKUP_PARSER_CHECK_PHYSICAL_FILE_EXIST_ERROR,
                        backupFileManager.getFullUri(connectInfo, clusterPath));
            }
        }
    }

    public BackupInfoManager getBackupInfoManager(BackupStorageConnectInfo backupConnectInfo,
            OcpBackupStrategy backupStrategy) {
        // Checked before isPhysical so that the mixed manager takes precedence for strategies that
        // satisfy this test.
        if (backupStrategy.isPhysicalAndWasLogical()) {
            return mixedBackupInfoManager;
        } else if (backupStrategy.isPhysical()) {
            return getPhysicalBackupInfoManager(backupConnectInfo, backupStrategy.getClusterName(),
                    backupStrategy.getObClusterId());
        } else {
            return logicalBackupInfoManager;
        }
    }

    public BackupInfoManager getBackupInfoManager(RemoteBackupStorageConnectInfo backupConnectInfo,
            RestoreOfflineTenantRequiredParam param) {
        // Only LOGICAL_BACKUP maps to the logical manager; every other mode, including a null
        // mode, goes through physical selection using the backup's cluster name and OB cluster id.
        if (param.getBackupMode() == BackupMode.LOGICAL_BACKUP) {
            return logicalBackupInfoManager;
        } else {
            return getPhysicalBackupInfoManager(backupConnectInfo, param.getBackupClusterName(),
                    param.getBackupObClusterId());
        }
    }
}
