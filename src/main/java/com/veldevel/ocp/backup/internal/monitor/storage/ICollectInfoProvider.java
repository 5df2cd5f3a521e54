/*
 * Contract for sources of monitored storage items, grouped by a string key, together with the
 * exporter description used to publish their metrics.
 */
package com.veldevel.ocp.backup.internal.monitor.storage;

import com.veldevel.ocp.backup.internal.monitor.storage.model.StorageItem;
import com.veldevel.ocp.monitor.model.InnerExporterInfo;

import java.util.List;
import java.util.Map;

public interface ICollectInfoProvider {

    /**
     * The name is the implementing class's fully qualified name, an underscore, then the exporter
     * job name.
     */
    default String targetName() {
        return this.getClass().getName() + '_' + getInnerExporterInfo().getJobName();
    }

    Map<String, List<StorageItem>> monitoringStorageInfos();

    InnerExporterInfo getInnerExporterInfo();

}
