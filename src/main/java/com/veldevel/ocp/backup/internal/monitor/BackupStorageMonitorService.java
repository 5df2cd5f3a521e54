/*
 * Contract for backup storage monitors: implementations turn a backup object and strategy into the
 * directories whose capacity is collected, and post-process the storage trend points gathered from
 * them.
 */
package com.veldevel.ocp.backup.internal.monitor;

import com.veldevel.ocp.backup.internal.enums.BackupCollectType;
import com.veldevel.ocp.backup.model.BackupCollectItem;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObStorageTrendItem;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;

import java.util.List;

public interface BackupStorageMonitorService {

    /**
     * Builds the collect items, each pairing a monitor type with a directory, for the object's
     * storage under the given strategy and collect type.
     */
    List<BackupCollectItem> buildCollectItemList(OcpBackupObject ocpBackupObject, OcpBackupStrategy strategy,
        BackupCollectType backupCollectType);

    /**
     * Builds collect items scoped to one data set, with the storage location given directly
     * instead of taken from a strategy.
     */
    List<BackupCollectItem> buildDataSetCollectItemList(OcpBackupObject ocpBackupObject,
        ObBackupStorageBaseInfo storageBaseInfo, Long dataSetId);

    /**
     * aggregate trend list
     *
     * @param strategy strategy
     * @param trendItemList trend list
     */
    List<ObStorageTrendItem> aggregateTrend(OcpBackupStrategy strategy, List<ObStorageTrendItem> trendItemList);

}
