/*
 * Builds the list of files to collect from physical backup storage, and sums storage trend points
 * over time. The public collect-item method resolves data and log storage connections from a
 * strategy and picks the tenants to cover. For each tenant, the private builder lists the
 * top-level entries under that tenant's backup URI and reconciles them with stored file-collect
 * metadata: it reuses recorded sizes, marks stale records deleted and inserts rows for new
 * entries. The data-set variant does the same for data files only, then keeps one backup set.
 * Trend aggregation groups points by collect timestamp and sums each group.
 */
package com.veldevel.ocp.backup.internal.monitor;

import com.veldevel.backup.core.data.info.BackupInfoManager;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.entity.OcpBackupCollectFileEntity;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.internal.BackupInfoManagerFactory;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.data.file.common.BackupFileParser;
import com.veldevel.ocp.backup.internal.data.file.common.BackupFileParserFactory;
import com.veldevel.ocp.backup.internal.data.file.physical.PhysicalBackupFileGetter;
import com.veldevel.ocp.backup.internal.data.meta.PhysicalBackupFileMetaManager;
import com.veldevel.ocp.backup.internal.enums.BackupCollectType;
import com.veldevel.ocp.backup.internal.enums.BackupFileCollectState;
import com.veldevel.ocp.backup.internal.enums.BackupFileStatus;
import com.veldevel.ocp.backup.internal.enums.BackupFileType;
import com.veldevel.ocp.backup.internal.operation.model.ObBackupStorageDestInfo;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConnectManager;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.model.BackupCollectItem;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObStorageTrendItem;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no state of its own beyond the injected collaborators, so each call works only from its
 * arguments and what those services return.
 */
@Slf4j
@Service
public class PhysicalBackupStorageMonitor implements BackupStorageMonitorService {

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private BackupStorageConnectManager backupStorageConnectManager;

    @Autowired
    private BackupStorageConfigService backupStorageConfigService;

    @Autowired
    private BackupInfoManagerFactory backupInfoManagerFactory;

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    @Autowired
    private BackupFileParserFactory backupFileParserFactory;

    @Autowired
    private PhysicalBackupFileMetaManager physicalBackupFileMetaManager;

    @Autowired
    private PhysicalBackupFileGetter physicalBackupFileGetter;

    /**
     * Merges two tenant sources: tenants recorded for the cluster in the meta database, then
     * tenant IDs and names read from backup storage. A storage entry overwrites a meta entry with
     * the same ID. If reading storage fails, only a warning is logged and the map keeps the meta
     * tenants plus any storage entries put before the failure.
     */
    private Map<Long, String> getObTenantIdNameMap(OcpBackupObject ocpBackupObject,
        BackupStorageConnectInfo backupConnectInfo) {
        Map<Long, String> obTenantIdNameMap = new HashMap<>();

        List<ObTenantEntity> onlineTenantList =
            backupOcpMetaDaoManager.getTenantListByClusterId(ocpBackupObject.getClusterId());
        for (ObTenantEntity tenant : onlineTenantList) {
            obTenantIdNameMap.put(tenant.getObTenantId(), tenant.getName());
        }
        log.info("onlineObTenantIdNameMap={}", obTenantIdNameMap);

        try {
            BackupInfoManager physicalBackupInfoManager = backupInfoManagerFactory
                .getPhysicalBackupInfoManager(backupConnectInfo, ocpBackupObject.getClusterName(),
                    ocpBackupObject.getObClusterId());
            Map<String, String> backupObTenantIdNameMap = physicalBackupInfoManager
                .getTenantIdNameMap(ocpBackupObject.getClusterName(), ocpBackupObject.getObClusterId(), backupConnectInfo);
            log.info("backupObTenantIdNameMap={}", backupObTenantIdNameMap);
            for (Map.Entry<String, String> entry : backupObTenantIdNameMap.entrySet()) {
                // A non-numeric key makes parseLong throw; the catch below absorbs it, so earlier
                // entries stay and later ones are skipped.
                obTenantIdNameMap.put(Long.parseLong(entry.getKey()), entry.getValue());
            }
        } catch (Exception e) {
            log.warn("getObTenantIdNameMap failed! backup connect info={}, error cause={}, message={}",
                backupConnectInfo, e.getCause(), e.getMessage());
        }

        if (ocpBackupObject.getObVersion() != null && ObSdkUtils.versionAfter(ocpBackupObject.getObVersion(), "4.0.0.0")) {
            // exclude tenants that have a tenant-level backup strategy
            List<OcpBackupStrategy> tenantStrategyList =
                backupStrategyService.getTenantStrategyList(ocpBackupObject.getClusterId());
            tenantStrategyList.stream().map(OcpBackupStrategy::getObTenantId).forEach(obTenantIdNameMap::remove);
        }

        log.info("obTenantIdNameMap={}", obTenantIdNameMap);
        return obTenantIdNameMap;
    }

    /**
     * Chooses data and log storage according to the collect type, builds one file parser per
     * connection, then builds data items and log items for each tenant. Within a tenant, data
     * items come before log items. The order of tenants follows HashMap iteration.
     */
    @Override
    public List<BackupCollectItem> buildCollectItemList(OcpBackupObject ocpBackupObject,
        OcpBackupStrategy strategy,
        BackupCollectType backupCollectType) {
        List<BackupCollectItem> backupCollectItemList = new ArrayList<>();
        ObBackupStorageBaseInfo dataStorageBaseInfo, logStorageBaseInfo;
        BackupStorageConnectInfo dataBackupConnectInfo, logBackupConnectInfo;
        if (backupCollectType == BackupCollectType.BACKUP_COLLECT) {
            dataStorageBaseInfo = strategy.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo();
            dataBackupConnectInfo = backupStorageConnectManager.getBackupConnectInfo(strategy);

            logStorageBaseInfo = backupStorageConfigService
                .resolveEffectiveLogStorage(strategy.getObBackupServiceStorageConfig());
            // Only INDEPENDENT log storage gets its own remote connection; in any other mode the
            // log files are read through the data connection.
            logBackupConnectInfo =
                strategy.getObBackupServiceStorageConfig().getLogStorageMode() == LogStorageMode.INDEPENDENT ?
                    backupStorageConnectManager
                        .getRemotePhysicalBackupConnectInfo(ocpBackupObject.getClusterId(), logStorageBaseInfo) :
                    dataBackupConnectInfo;
        } else if (backupCollectType == BackupCollectType.SECONDARY_BACKUP_COLLECT) {
            // Secondary collection uses a single remote storage, so log base info and connection
            // are both the data ones.
            dataStorageBaseInfo =
                strategy.getObSecondaryBackupConfig().getStorageConfig().getObBackupStorageBaseInfo();
            logStorageBaseInfo = dataStorageBaseInfo;
            dataBackupConnectInfo =
                backupStorageConnectManager
                    .getRemotePhysicalBackupConnectInfo(ocpBackupObject.getClusterId(), dataStorageBaseInfo);
            logBackupConnectInfo = dataBackupConnectInfo;
        } else {
            log.warn("Unsupported collect type.");
            // Any other collect type yields an immutable empty list, so callers must not add to
            // it.
            return Collections.emptyList();
        }

        BackupFileParser dataBackupFileParser = backupFileParserFactory.getBackupFileManager(dataBackupConnectInfo);
        BackupFileParser logBackupFileParser = backupFileParserFactory.getBackupFileManager(logBackupConnectInfo);

        Map<Long/* obTenantId */, String> obTenantIdNameMap;
        // A tenant-dimension strategy covers exactly its own tenant, taken from the strategy, and
        // skips the meta and storage lookups.
        if (BackupDimension.TENANT == strategy.getBackupDimension()) {
            obTenantIdNameMap = new HashMap<Long, String>() {
                {
                    put(strategy.getObTenantId(), strategy.getTenantName());
                }
            };
        } else {
            obTenantIdNameMap = getObTenantIdNameMap(ocpBackupObject, dataBackupConnectInfo);
        }

        for (Map.Entry<Long, String> entry : obTenantIdNameMap.entrySet()) {
            // Each tenant gets a fresh property copy, so the tenant ID and name set here do not
            // change the caller's object.
            OcpBackupObject backupObject = new OcpBackupObject();
            BeanUtils.copyProperties(ocpBackupObject, backupObject);
            backupObject.setObTenantId(entry.getKey());
            backupObject.setTenantName(entry.getValue());

            List<BackupCollectItem> dataBackupCollectItemList = buildCollectItemList(backupObject,
                dataStorageBaseInfo, dataBackupFileParser, BackupFileType.DATA);
            backupCollectItemList.addAll(dataBackupCollectItemList);

            List<BackupCollectItem> logBackupCollectItemList = buildCollectItemList(backupObject,
                logStorageBaseInfo, logBackupFileParser, BackupFileType.LOG);
            backupCollectItemList.addAll(logBackupCollectItemList);
        }
        log.debug("backupCollectItemList={}", backupCollectItemList);
        return backupCollectItemList;
    }

    /**
     * Targets one backup set on the given storage. A set tenant ID means a single tenant; a null
     * one means every tenant returned by the tenant-map lookup. Only data files are collected, and
     * the result is then filtered by set number.
     */
    @Override
    public List<BackupCollectItem> buildDataSetCollectItemList(OcpBackupObject ocpBackupObject,
        ObBackupStorageBaseInfo storageBaseInfo, Long dataSetId) {
        BackupStorageConnectInfo backupConnectInfo = backupStorageConnectManager
            .getRemotePhysicalBackupConnectInfo(ocpBackupObject.getClusterId(), storageBaseInfo);
        BackupFileParser backupFileParser = backupFileParserFactory.getBackupFileManager(backupConnectInfo);

        List<BackupCollectItem> dataSetCollectItemList;
        // For a Long, isNotEmpty is true exactly when the value is non-null.
        if (ObjectUtils.isNotEmpty(ocpBackupObject.getObTenantId())) {
            dataSetCollectItemList =
                buildCollectItemList(ocpBackupObject, storageBaseInfo, backupFileParser, BackupFileType.DATA);
        } else {
            // multi-tenant backup
            OcpBackupObject backupObject = new OcpBackupObject();
            // One copy is reused for all tenants. This works because the private builder only
            // reads values out of it into new items, so overwriting the ID and name on the next
            // pass leaves earlier items unchanged.
            BeanUtils.copyProperties(ocpBackupObject, backupObject);

            Map<Long/* obTenantId */, String> obTenantIdNameMap =
                getObTenantIdNameMap(ocpBackupObject, backupConnectInfo);
            dataSetCollectItemList = new ArrayList<>();
            for (Map.Entry<Long, String> entry : obTenantIdNameMap.entrySet()) {
                backupObject.setObTenantId(entry.getKey());
                backupObject.setTenantName(entry.getValue());

                List<BackupCollectItem> dataBackupCollectItemList = buildCollectItemList(backupObject,
                    storageBaseInfo, backupFileParser, BackupFileType.DATA);
                dataSetCollectItemList.addAll(dataBackupCollectItemList);
            }
        }
        log.debug("dataSetCollectItemList={}", dataSetCollectItemList);
        // Keeps only items whose directory contains the backup set name not followed by a digit.
        // For example, dataSetId 5 matches "backup_set_5" but not "backup_set_50".
        Pattern backupSetPattern = Pattern.compile(String.format("backup_set_%d(?![0-9])", dataSetId));
        return dataSetCollectItemList.stream()
            .filter(item -> item.getDirectory() != null && backupSetPattern.matcher(item.getDirectory()).find())
            .collect(Collectors.toList());
    }

    /**
     * Reconciles what storage holds for one tenant and file type with the VALID metadata rows.
     * Listed entries that have a usable row come back marked collected with the stored size. Other
     * entries come back uncollected, and a new row is inserted for each. Rows for entries that are
     * no longer listed, are not final or have no size are marked DELETED.
     */
    private List<BackupCollectItem> buildCollectItemList(OcpBackupObject ocpBackupObject,
        ObBackupStorageBaseInfo storageBaseInfo,
        BackupFileParser backupFileParser,
        BackupFileType backupFileType) {
        ObBackupStorageDestInfo storageDestInfo = ObBackupStorageDestInfo.builder()
            .clusterName(ocpBackupObject.getClusterName())
            .obClusterId(ocpBackupObject.getObClusterId())
            .obTenantId(ocpBackupObject.getObTenantId())
            .fileType(backupFileType)
            .build();
        // The tenant's URI is derived from the cluster ID, the destination info and the sanitized
        // storage URL. Listed names are later joined onto the complete collect URL instead, so
        // stored paths use that form.
        String tenantBackupUri = physicalBackupFileGetter
            .getTenantBackupUri(ocpBackupObject.getClusterId(), storageDestInfo,
                storageBaseInfo.getSanitizedCompleteStorageUrl());
        log.info("tenantBackupUri={}", tenantBackupUri);

        List<BackupCollectItem> backupCollectItemList = new ArrayList<>();
        try {
            // If the tenant URI does not exist, the result is empty and no metadata is read or
            // changed.
            if (backupFileParser.doesFileExist(tenantBackupUri)) {
                List<String> fileList = backupFileParser.getFileListNoRecursively(tenantBackupUri);
                // The trailing slash is stripped so directory entries compare equal to stored file
                // paths. For example, a listed entry ending in "backup_set_5/" becomes a path
                // ending in "backup_set_5".
                List<String> fileWithPrefixList = fileList.stream()
                    .map(storageBaseInfo::getCompleteStorageCollectUrl)
                    .map(file -> StringUtils.removeEnd(file, "/"))
                    .collect(Collectors.toList());

                // The final null argument leaves that filter unset; the query is narrowed by
                // cluster, tenant, file type and VALID status.
                List<OcpBackupCollectFileEntity> fileCollectList = physicalBackupFileMetaManager
                    .getBackupFileCollectList(ocpBackupObject.getClusterId(), ocpBackupObject.getObClusterId(),
                        ocpBackupObject.getObTenantId(), backupFileType, BackupFileStatus.VALID, null);
                Map<String, Long> collectedMap = new HashMap<>();
                fileCollectList.forEach(file -> {
                    // A row is reused only if all three hold: its path is still listed, its
                    // collect state is final, and it has a size. A row failing any check is marked
                    // DELETED. Such an entry then gets a fresh row below, because its path is
                    // absent from collectedMap.
                    if (fileWithPrefixList.contains(file.getFilePath())
                        && BackupFileCollectState.isFinal(file.getCollectState())
                        && ObjectUtils.isNotEmpty(file.getFileSize())) {
                        // If two kept rows share a path, the one iterated later sets the size.
                        collectedMap.put(file.getFilePath(), file.getFileSize().longValue());
                    } else {
                        physicalBackupFileMetaManager
                            .updateBackupCollectFileStatus(file.getId(), BackupFileStatus.DELETED);
                    }
                });
                log.debug("collectedMap: {}", collectedMap);

                fileWithPrefixList.forEach(file -> {
                    BackupCollectItem item = BackupCollectItem.builder()
                        .clusterId(ocpBackupObject.getClusterId())
                        .obClusterId(ocpBackupObject.getObClusterId())
                        .obTenantId(ocpBackupObject.getObTenantId())
                        .tenantName(ocpBackupObject.getTenantName())
                        .type(backupFileType.toMonitorItemType())
                        .directory(file)
                        .build();

                    // A collected item carries the stored size. An uncollected item has a row
                    // inserted with state NULL and is still returned, so the caller sees every
                    // listed entry.
                    if (collectedMap.containsKey(file)) {
                        item.setCollected(true);
                        item.setFileSize(collectedMap.get(file));
                    } else {
                        physicalBackupFileMetaManager.insertBackupCollectFileMeta(ocpBackupObject.getClusterId(),
                            ocpBackupObject.getObClusterId(), ocpBackupObject.getObTenantId(), backupFileType,
                            BackupFileCollectState.NULL,
                            file);
                    }

                    backupCollectItemList.add(item);
                });
            }
        } catch (Exception e) {
            log.error("getFileListNoRecursively failed! tenantDataBackupUri={}", tenantBackupUri, e);
        }
        return backupCollectItemList;
    }

    /**
     * Returns null for a null or empty list. Otherwise it copies the first item, clears the
     * directory because the sum spans many directories, and sets the value to the total of all
     * values.
     */
    private ObStorageTrendItem aggregate(List<ObStorageTrendItem> itemList) {
        if (CollectionUtils.isEmpty(itemList)) {
            return null;
        }
        ObStorageTrendItem aggregateItem = new ObStorageTrendItem(itemList.get(0));
        aggregateItem.setDirectory(null);
        aggregateItem.setValue(itemList.stream().mapToDouble(ObStorageTrendItem::getValue).sum());
        log.debug("itemList={}, aggregateItem={}", itemList, aggregateItem);
        return aggregateItem;
    }

    /**
     * Groups items by collect time in epoch milliseconds and reduces each group to one summed
     * item. For example, values 1, 2 and 3 at time t1 plus 4 at t2 give two items, 6 and 4. The
     * order of the result follows HashMap iteration.
     */
    public List<ObStorageTrendItem> aggregateTrend(List<ObStorageTrendItem> trendItemList) {
        return trendItemList.stream().collect(Collectors.groupingBy(item -> item.getCollectTime().getTime()))
            .entrySet().stream()
            .map(entry -> this.aggregate(entry.getValue()))
            .collect(Collectors.toList());
    }

    /**
     * The strategy plays no part; physical storage always aggregates by collect time alone.
     */
    @Override
    public List<ObStorageTrendItem> aggregateTrend(OcpBackupStrategy strategy,
        List<ObStorageTrendItem> trendItemList) {
        return aggregateTrend(trendItemList);
    }
}
