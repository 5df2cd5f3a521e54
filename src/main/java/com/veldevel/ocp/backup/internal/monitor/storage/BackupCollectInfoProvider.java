/*
 * Turns backup storage collect information into StorageItem entries for capacity monitoring,
 * either for all monitored storages grouped by cluster name or for a single data set. Both paths
 * go through convertStorage, which keeps only online hosts and gives each collect item a rotated
 * host list so items start on different hosts. It also attaches alarm metric labels and chooses
 * NFS or object-storage details by storage type. The class also exposes one fixed exporter
 * description carrying the job name and the label keys used for these metrics.
 */
package com.veldevel.ocp.backup.internal.monitor.storage;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.internal.monitor.ProxyBackupStorageMonitor;
import com.veldevel.ocp.backup.internal.monitor.storage.model.NfsStorageInfo;
import com.veldevel.ocp.backup.internal.monitor.storage.model.ObjectStorageInfo;
import com.veldevel.ocp.backup.internal.monitor.storage.model.StorageItem;
import com.veldevel.ocp.backup.model.BackupCollectItem;
import com.veldevel.ocp.backup.model.BackupStorageCollectInfo;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.model.InnerExporterInfo;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component
public class BackupCollectInfoProvider implements ICollectInfoProvider {

    private static final Integer SCRAPE_INTERVAL = 30 * BackupConstants.SCRAP_INTERVAL_THRESHOLD;

    /**
     * Built once per instance and returned unchanged by getInnerExporterInfo; its label keys are a
     * subset of those convertStorage sets on each item, which also adds app and ob_cluster_name.
     */
    private final InnerExporterInfo innerExporterInfo = InnerExporterInfo.builder()
            .exporterType(ExporterType.INNER_EXPORTER)
            .jobName(BackupConstants.METRIC_NAME_OF_STORAGE_COLLECT)
            .scrapInterval(SCRAPE_INTERVAL)
            .labels(Lists.newArrayList("cluster_id", "ob_cluster_id", "ob_tenant_id", "storage_url", "backup_type"))
            .build();

    @Resource
    private ProxyBackupStorageMonitor proxyBackupStorageMonitor;


    @Override
    public Map<String, List<StorageItem>> monitoringStorageInfos() {
        List<BackupStorageCollectInfo> storageCollectInfoList = proxyBackupStorageMonitor.getAllStorageCollectInfo();
        log.info("storageCollectInfoList size:[{}]", storageCollectInfoList.size());
        // Collect infos that share a cluster name have their items merged into one list.
        Map<String, List<StorageItem>> targets = Maps.newHashMap();
        storageCollectInfoList.forEach(storageCollectInfo -> {
            String clusterName = storageCollectInfo.getOcpBackupObject().getClusterName();
            if (targets.containsKey(clusterName)) {
                targets.get(clusterName).addAll(convertStorage(storageCollectInfo));
            } else {
                // Copying into a new ArrayList keeps the stored list mutable for later addAll,
                // even when convertStorage returned an immutable empty list.
                targets.put(clusterName, new ArrayList<>(convertStorage(storageCollectInfo)));
            }
        });
        return targets;
    }

    public List<StorageItem> getDataSetStorageItems(OcpBackupObject ocpBackupObject,
            ObBackupStorageBaseInfo storageBaseInfo, Long dataSetId) {
        // Builds the collect items and collect info for the single data set, then reuses the same
        // conversion as the all-storages path.
        List<BackupCollectItem> backupCollectItems = proxyBackupStorageMonitor.buildDataSetCollectItemList(
                ocpBackupObject, storageBaseInfo, dataSetId);
        BackupStorageCollectInfo collectInfo = proxyBackupStorageMonitor.buildBackupCollectionInfo(ocpBackupObject,
                storageBaseInfo, backupCollectItems);
        List<StorageItem> targets = convertStorage(collectInfo);
        log.info("getDataSetStorageItems: storageItems={}", targets);
        return targets;
    }

    private List<StorageItem> convertStorage(BackupStorageCollectInfo storageCollectInfo) {
        BackupStorageType backupStorageType = storageCollectInfo.getBackupStorageType();
        List<BackupCollectItem> backupCollectItemList = storageCollectInfo.getCollectItemList();
        // Only hosts whose status is ONLINE are kept; the LinkedList serves the repeated head
        // removal below.
        LinkedList<Long> hostIdList = storageCollectInfo.getHostList().stream().
                filter(host -> HostStatus.ONLINE.equals(host.getStatus()))
                .map(Host::getId).collect(Collectors.toCollection(LinkedList::new));
        //COS/OBS也需要在线主机去统计容量
        if ((backupStorageType == BackupStorageType.BACKUP_STORAGE_FILE
                || backupStorageType == BackupStorageType.BACKUP_STORAGE_COS
                || backupStorageType == BackupStorageType.BACKUP_STORAGE_OBS)
                && CollectionUtils.isEmpty(hostIdList)) {
            // File, COS and OBS storage yield no items without an online host; other
            // object-storage types continue, and their items get an empty host list.
            log.warn("online host is null, return empty list.");
            return Collections.emptyList();
        }
        OcpBackupObject ocpBackupObject = storageCollectInfo.getOcpBackupObject();
        // store host id list with different order and then assign them to the items in turn
        int size = hostIdList.size();
        List<List<Long>> hostIdOrderList = Lists.newArrayList();
        // Each pass moves the head to the tail and snapshots the list, so hosts [1,2,3] produce
        // [[2,3,1],[3,1,2],[1,2,3]] and the list ends in its original order; each host leads
        // exactly one ordering, and the rest act as fallbacks in compute.
        for (int i = 0; i < size; i++) {
            Long first = hostIdList.remove(0);
            hostIdList.add(first);
            hostIdOrderList.add(new ArrayList<>(hostIdList));
        }
        log.info("online hosts: {}, and arrange hosts: {}", hostIdList, hostIdOrderList);
        int index = 0;
        List<StorageItem> targets = Lists.newArrayList();
        for (BackupCollectItem item : backupCollectItemList) {
            StorageItem target = new StorageItem();
            target.setCollectItem(item);
            target.setStorageType(backupStorageType);
            target.setMonitorObjectType(item.getType());
            // Items take the orderings round robin, so three orderings and five items give
            // orderings 0,1,2,0,1; after ordering 0 is reused, index is set to 1 so the cycle
            // continues.
            if (CollectionUtils.isEmpty(hostIdOrderList)) {
                target.setHostIdList(Collections.emptyList());
            } else if (index < size) {
                target.setHostIdList(hostIdOrderList.get(index));
                index++;
            } else {
                // 重置到头
                target.setHostIdList(hostIdOrderList.get(0));
                index = 1;
            }

            // These labels identify the item on any alarm metric raised for it and include every
            // key the exporter declares.
            MetricLabels metricLabels = new MetricLabels();
            metricLabels.put("app", OcpAlarmScope.BACKUP.name());
            metricLabels.put("storage_url", item.getDirectory());
            metricLabels.put("backup_type", item.getType().name());
            metricLabels.put("cluster_id", String.valueOf(ocpBackupObject.getClusterId()));
            metricLabels.put("ob_cluster_id", String.valueOf(ocpBackupObject.getObClusterId()));
            metricLabels.put("ob_cluster_name", ocpBackupObject.getClusterName());
            // 租户级备份细化到租户
            if (ocpBackupObject.getBackupDimension() == BackupDimension.TENANT) {
                metricLabels.put("ob_tenant_id", String.valueOf(ocpBackupObject.getObTenantId()));
            } else {
                metricLabels.put("ob_tenant_id", String.valueOf(item.getObTenantId()));
            }
            target.setMetricLabels(metricLabels);
            // Every type other than FILE gets object-storage details built from the item
            // directory, the shared access key and the addressing model; FILE gets NFS details
            // holding only the directory.
            if (backupStorageType != BackupStorageType.BACKUP_STORAGE_FILE) {
                ObjectStorageInfo objectStorageInfo = new ObjectStorageInfo(item.getDirectory(),
                        storageCollectInfo.getAccessKey(), storageCollectInfo.getAddressingModel());
                target.setObjectStorageInfo(objectStorageInfo);
            } else {
                NfsStorageInfo nfsStorageInfo = new NfsStorageInfo(item.getDirectory());
                target.setNfsStorageInfo(nfsStorageInfo);
            }
            targets.add(target);
        }
        // Items keep the order of the collect item list.
        return targets;

    }

    @Override
    public InnerExporterInfo getInnerExporterInfo() {
        // Returns the same instance on each call, so targetName always sees the same job name.
        return innerExporterInfo;
    }
}
