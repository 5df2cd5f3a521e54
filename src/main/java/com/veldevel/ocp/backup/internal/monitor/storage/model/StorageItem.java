/*
 * Carries one monitored storage target: its collect item, storage type, metric labels, host ids,
 * collect state and NFS or object storage details, built through Lombok's builder or constructors.
 */
package com.veldevel.ocp.backup.internal.monitor.storage.model;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.ObStorageMonitorObjectType;
import com.veldevel.ocp.backup.model.BackupCollectItem;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Builder
@AllArgsConstructor
@Data
public class StorageItem {

    private BackupCollectItem collectItem;

    private BackupStorageType storageType;

    private ObStorageMonitorObjectType monitorObjectType;

    private MetricLabels metricLabels;

    private NfsStorageInfo nfsStorageInfo;

    private ObjectStorageInfo objectStorageInfo;

    private List<Long> hostIdList;

    private String collectState;

    /**
     * Writes the measured size into collectItem and marks it collected; it throws
     * NullPointerException if collectItem was never set.
     */
    public void recordFileSize(Long bytes) {
        this.collectItem.setFileSize(bytes);
        this.collectItem.setCollected(true);
    }

    public boolean isRootDirectory() {
        // Decided by the collect item's own type rather than monitorObjectType; a null collectItem
        // gives false.
        return collectItem != null && collectItem.getType() == ObStorageMonitorObjectType.STORAGE_ROOT_DIRECTORY;
    }

}
