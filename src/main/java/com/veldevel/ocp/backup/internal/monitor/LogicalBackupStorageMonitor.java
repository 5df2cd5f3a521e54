/*
 * Storage monitor for logical backups that builds capacity collect directories from the strategy's
 * storage URL and cluster name. It builds no per-data-set items and leaves trend items unchanged.
 */
package com.veldevel.ocp.backup.internal.monitor;

import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.ObStorageMonitorObjectType;
import com.veldevel.ocp.backup.internal.enums.BackupCollectType;
import com.veldevel.ocp.backup.model.BackupCollectItem;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObStorageTrendItem;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LogicalBackupStorageMonitor implements BackupStorageMonitorService {

    @Override
    public List<BackupCollectItem> buildCollectItemList(OcpBackupObject ocpBackupObject, OcpBackupStrategy strategy,
        BackupCollectType backupCollectType) {
        ObBackupStorageBaseInfo storageBaseInfo =
            strategy.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo();
        List<BackupCollectItem> collectItemList = new ArrayList<>();
        // Cluster strategies get two items: a total under the cluster directory and log backup
        // under its inc_data directory. Other dimensions get only the tenant's log directory.
        if (BackupDimension.CLUSTER == strategy.getBackupDimension()) {
            collectItemList.add(BackupCollectItem.builder()
                .type(ObStorageMonitorObjectType.BACKUP_TOTAL)
                .directory(String.join("/", storageBaseInfo.getSanitizedCompleteStorageUrl(),
                    strategy.getClusterName()) + "/")
                .build());
            collectItemList.add(BackupCollectItem.builder()
                .type(ObStorageMonitorObjectType.LOG_BACKUP)
                .directory(String.join("/", storageBaseInfo.getSanitizedCompleteStorageUrl(),
                    strategy.getClusterName(), "inc_data") + "/")
                .build());
        } else {
            collectItemList.add(BackupCollectItem.builder()
                .type(ObStorageMonitorObjectType.LOG_BACKUP)
                .directory(String.join("/", storageBaseInfo.getSanitizedCompleteStorageUrl(),
                    strategy.getClusterName(), "inc_data", String.valueOf(strategy.getObTenantId())) + "/")
                .build());
        }
        return collectItemList;
    }

    @Override
    public List<BackupCollectItem> buildDataSetCollectItemList(OcpBackupObject ocpBackupObject,
        ObBackupStorageBaseInfo storageBaseInfo, Long dataSetId) {
        // Logical backups have no per-data-set directories here, so the result is an empty list.
        return Collections.emptyList();
    }

    /**
     * Returns the caller's own list instance, not a copy.
     */
    @Override
    public List<ObStorageTrendItem> aggregateTrend(OcpBackupStrategy strategy,
        List<ObStorageTrendItem> trendItemList) {
        // do nothing
        return trendItemList;
    }
}
