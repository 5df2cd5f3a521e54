/*
 * Routes backup-storage monitoring to a logical or a physical monitor and builds storage-usage
 * trends on top of them. Trend queries first get collect items from the chosen monitor, query the
 * storage-collect metric once per item with labels for cluster, tenant, backup type and storage
 * URL, then aggregate log and data series and sum them into a total series.
 * getAllStorageCollectInfo walks every online strategy and turns its collect items into
 * collect-info records that carry storage credentials and cluster hosts. The last three public
 * methods merge, match by collect time and filter aggregation items into the final trend response.
 */
package com.veldevel.ocp.backup.internal.monitor;

import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.enums.ObStorageMonitorObjectType;
import com.veldevel.ocp.backup.enums.ObStorageVolumeUnit;
import com.veldevel.ocp.backup.internal.enums.BackupCollectType;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConnectManager;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.utils.BackupAbilityUtils;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.model.BackupCollectItem;
import com.veldevel.ocp.backup.model.BackupStorageCollectInfo;
import com.veldevel.ocp.backup.model.BackupStorageTrend;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObStorageTrendAggregationItem;
import com.veldevel.ocp.backup.model.dto.ObStorageTrendItem;
import com.veldevel.ocp.backup.model.dto.ObStorageTrendOptimizationItem;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.response.ObStorageTrend;
import com.veldevel.ocp.core.util.SortUtils;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Implements the monitor interface itself, so callers use it in place of either concrete monitor;
 * the only state it holds is the injected services and one comparator.
 */
@Slf4j
@Service
public class ProxyBackupStorageMonitor implements BackupStorageMonitorService {

    @Autowired
    private LogicalBackupStorageMonitor logicalBackupStorageMonitor;
    @Autowired
    private PhysicalBackupStorageMonitor physicalBackupStorageMonitor;
    @Autowired
    private MetricService metricService;
    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;
    @Autowired
    private BackupModelConvertService backupModelConvertService;
    @Autowired
    private BackupAbilityUtils backupAbilityUtils;
    @Autowired
    private BackupStorageConnectManager backupStorageConnectManager;
    @Autowired
    private BackupStorageConfigService backupStorageConfigService;

    /**
     * Orders trend items newest first; shared by every sort in this class so all returned series
     * come out in the same order.
     */
    private final Comparator<ObStorageTrendItem> storageTrendComparator = Comparator.comparing(
            ObStorageTrendItem::getCollectTime).reversed();

    /**
     * Picks the monitor from the strategy's backup mode: logical goes to the logical monitor, and
     * every other mode goes to the physical one.
     */
    private BackupStorageMonitorService getMonitorFromStrategy(OcpBackupStrategy strategy) {
        if (strategy.getBackupMode().isLogical()) {
            return logicalBackupStorageMonitor;
        }
        return physicalBackupStorageMonitor;
    }

    /**
     * Used where no strategy is at hand; only an ability of exactly LOGICAL_BACKUP selects the
     * logical monitor, so any other value, including null, falls back to physical.
     */
    private BackupStorageMonitorService getMonitorFromAbility(Long clusterId) {
        BackupAbility backupAbility = backupAbilityUtils.getBackupAbility(clusterId);
        if (backupAbility == BackupAbility.LOGICAL_BACKUP) {
            return logicalBackupStorageMonitor;
        }
        return physicalBackupStorageMonitor;
    }

    /**
     * Delegates by strategy mode; the collect type decides whether primary or secondary backup
     * paths are listed, as getAllStorageCollectInfo shows.
     */
    @Override
    public List<BackupCollectItem> buildCollectItemList(OcpBackupObject ocpBackupObject, OcpBackupStrategy strategy,
            BackupCollectType backupCollectType) {
        return getMonitorFromStrategy(strategy).buildCollectItemList(ocpBackupObject, strategy, backupCollectType);
    }

    /**
     * Chooses the monitor by the cluster's backup ability, because this call receives storage info
     * and a data set id in place of a strategy.
     */
    @Override
    public List<BackupCollectItem> buildDataSetCollectItemList(OcpBackupObject ocpBackupObject,
            ObBackupStorageBaseInfo storageBaseInfo, Long dataSetId) {
        return getMonitorFromAbility(ocpBackupObject.getClusterId()).buildDataSetCollectItemList(ocpBackupObject,
                storageBaseInfo, dataSetId);
    }

    @Override
    public List<ObStorageTrendItem> aggregateTrend(OcpBackupStrategy strategy, List<ObStorageTrendItem> trendItemList) {
        return getMonitorFromStrategy(strategy).aggregateTrend(strategy, trendItemList);
    }

    /**
     * Runs one metric query for a single collect item and maps each returned point to a trend item
     * in bytes, tagged with the item's type and directory.
     */
    private List<ObStorageTrendItem> queryBackupTrends(BackupCollectItem collectItem, List<OcpPrometheusLabel> labels,
            OffsetDateTime startTime, OffsetDateTime endTime) {
        // Results are grouped by cluster id only, so points for the same time from different
        // tenants or URLs come back merged unless the labels narrow the query.
        MetricQueryParams params = MetricQueryParams.builder()
                .startTime(startTime)
                .endTime(endTime)
                .metrics(Collections.singletonList(BackupConstants.METRIC_NAME_OF_STORAGE_COLLECT))
                .prometheusLabels(labels)
                .groupBy(Collections.singletonList(BackupConstants.METRIC_LABEL_CLUSTER_ID))
                .interval(1800L)
                .minStep(3600L)
                .build();
        List<MetricValues> metricValues = metricService.queryMetrics(params);
        log.debug("MetricQueryParams={}, result={}", params, metricValues);
        // The metric timestamp is multiplied by 1000 because Timestamp takes milliseconds; for
        // example 60 becomes 60000 ms.
        List<ObStorageTrendItem> backupTrends = metricValues.stream()
                .map(value -> ObStorageTrendItem.builder()
                        .collectTime(new Timestamp(value.getTimestamp() * 1000L))
                        .obStorageVolumeUnit(ObStorageVolumeUnit.B)
                        .obStorageMonitorObjectType(collectItem.getType())
                        .value(value.getValueByMetric(BackupConstants.METRIC_NAME_OF_STORAGE_COLLECT))
                        .directory(collectItem.getDirectory())
                        .build())
                .sorted(storageTrendComparator)
                .collect(Collectors.toList());
        log.debug("backupTrends={}", backupTrends);
        return backupTrends;
    }

    /**
     * Builds the total series with one entry per log item: a log item at time t with value 10 and
     * a data item at t with value 30 give a total of 40 at t. Data items whose time has no log
     * item do not appear in the total.
     */
    private List<ObStorageTrendItem> aggregateTotalBackupTrend(List<ObStorageTrendItem> logBackupTrend,
            List<ObStorageTrendItem> dataBackupTrend) {
        List<ObStorageTrendItem> totalBackupTrend = new ArrayList<>();
        for (ObStorageTrendItem logTrendItem : logBackupTrend) {
            // Linear scan per log item, so the cost grows with the product of both list sizes; if
            // several data items share a time, findAny picks one of them.
            Optional<ObStorageTrendItem> anyDataTrendItem = dataBackupTrend.stream()
                    .filter(dataTrendItem1 -> logTrendItem.getCollectTime().equals(dataTrendItem1.getCollectTime()))
                    .findAny();
            ObStorageTrendItem totalTrendItem;
            if (anyDataTrendItem.isPresent()) {
                ObStorageTrendItem dataTrendItem = anyDataTrendItem.get();
                totalTrendItem = ObStorageTrendItem.builder()
                        .obStorageMonitorObjectType(ObStorageMonitorObjectType.BACKUP_TOTAL)
                        .obStorageVolumeUnit(dataTrendItem.getObStorageVolumeUnit())
                        .collectTime(dataTrendItem.getCollectTime())
                        .value(dataTrendItem.getValue() + logTrendItem.getValue())
                        .build();
            } else {
                // With no matching data point, the total at that time is the log value alone, in
                // the log item's unit.
                totalTrendItem = ObStorageTrendItem.builder()
                        .obStorageMonitorObjectType(ObStorageMonitorObjectType.BACKUP_TOTAL)
                        .obStorageVolumeUnit(logTrendItem.getObStorageVolumeUnit())
                        .collectTime(logTrendItem.getCollectTime())
                        .value(logTrendItem.getValue())
                        .build();
            }
            totalBackupTrend.add(totalTrendItem);
        }
        return totalBackupTrend;
    }

    /**
     * Returns one trend for the whole strategy: log, data and total series, each aggregated and
     * sorted newest first.
     */
    public BackupStorageTrend queryBackupStorageTrend(OcpBackupObject ocpBackupObject,
            OcpBackupStrategy backupStrategy, OffsetDateTime startTime, OffsetDateTime endTime) {
        List<ObStorageTrendItem> logBackupTrend = new ArrayList<>();
        List<ObStorageTrendItem> dataBackupTrend = new ArrayList<>();
        List<BackupCollectItem> collectItemList = buildCollectItemList(ocpBackupObject, backupStrategy,
                BackupCollectType.BACKUP_COLLECT);
        collectItemList.forEach(collectItem -> {
            List<OcpPrometheusLabel> labels = new ArrayList<>();
            labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_CLUSTER_ID,
                    String.valueOf(backupStrategy.getClusterId())));
            // The tenant label comes from the strategy when the strategy is tenant-level, else
            // from the backup object when that is tenant-level; without either, the query covers
            // the whole cluster.
            if (BackupDimension.TENANT == backupStrategy.getBackupDimension()) {
                labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_OB_TENANT_ID,
                        String.valueOf(backupStrategy.getObTenantId())));
            } else if (BackupDimension.TENANT == ocpBackupObject.getBackupDimension()) {
                labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_OB_TENANT_ID,
                        String.valueOf(ocpBackupObject.getObTenantId())));
            }
            labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_BACKUP_TYPE, collectItem.getType().name()));
            labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_STORAGE_URL, collectItem.getDirectory()));
            List<ObStorageTrendItem> backupTrends = queryBackupTrends(collectItem, labels, startTime, endTime);
            // Only DATA_BACKUP and LOG_BACKUP results are kept; points from other item types are
            // queried and then dropped.
            if (collectItem.getType() == ObStorageMonitorObjectType.DATA_BACKUP) {
                dataBackupTrend.addAll(backupTrends);
            }
            if (collectItem.getType() == ObStorageMonitorObjectType.LOG_BACKUP) {
                logBackupTrend.addAll(backupTrends);
            }
        });
        // Both series are aggregated before the total is built, so the total sums values that are
        // already aggregated at matching times.
        List<ObStorageTrendItem> logBackupTrendAggregated = aggregateTrend(backupStrategy, logBackupTrend);
        List<ObStorageTrendItem> dataBackupTrendAggregated = aggregateTrend(backupStrategy, dataBackupTrend);
        List<ObStorageTrendItem> totalBackupTrend = aggregateTotalBackupTrend(logBackupTrendAggregated,
                dataBackupTrendAggregated);
        // Sorting happens after the total is built and modifies the lists in place, so
        // aggregateTrend must return modifiable lists.
        logBackupTrendAggregated.sort(storageTrendComparator);
        dataBackupTrendAggregated.sort(storageTrendComparator);
        totalBackupTrend.sort(storageTrendComparator);
        return BackupStorageTrend.builder()
                .totalTrend(totalBackupTrend)
                .logTrend(logBackupTrendAggregated)
                .dataTrend(dataBackupTrendAggregated)
                .build();
    }

    /**
     * Like queryBackupStorageTrend, but keeps one trend per tenant found among the collect items
     * instead of one for the whole strategy.
     */
    public Map<String, BackupStorageTrend> queryBackupStorageTrendMap(OcpBackupObject ocpBackupObject,
            OcpBackupStrategy backupStrategy, OffsetDateTime startTime, OffsetDateTime endTime) {
        Map<String, BackupStorageTrend> trendMap = new HashMap<>();
        List<BackupCollectItem> backupCollectItemList = buildCollectItemList(ocpBackupObject, backupStrategy,
                BackupCollectType.BACKUP_COLLECT);
        log.info("backupCollectItemList={}", backupCollectItemList);
        backupCollectItemList.forEach(collectItem -> {
            List<OcpPrometheusLabel> labels = new ArrayList<>();
            labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_CLUSTER_ID,
                    String.valueOf(backupStrategy.getClusterId())));
            // The tenant label always comes from the collect item here, so each query is limited
            // to that item's tenant.
            labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_OB_TENANT_ID,
                    String.valueOf(collectItem.getObTenantId())));
            labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_BACKUP_TYPE, collectItem.getType().name()));
            labels.add(new OcpPrometheusLabel(BackupConstants.METRIC_LABEL_STORAGE_URL, collectItem.getDirectory()));
            List<ObStorageTrendItem> backupTrends = queryBackupTrends(collectItem, labels, startTime, endTime);
            // The key joins tenant id and tenant name with a bar, for example "1002|t1"; items
            // with the same pair add to one map entry.
            String key = String.format("%s|%s", collectItem.getObTenantId(), collectItem.getTenantName());
            if (collectItem.getType() == ObStorageMonitorObjectType.DATA_BACKUP) {
                BackupStorageTrend backupStorageTrend = trendMap.get(key);
                // ObjectUtils.isNotEmpty is true for any non-null trend, so this only tells
                // whether the key already has an entry; the first result list for a key is stored
                // directly and later results are appended to it.
                if (ObjectUtils.isNotEmpty(backupStorageTrend)) {
                    backupStorageTrend.getDataTrend().addAll(backupTrends);
                } else {
                    trendMap.put(key, BackupStorageTrend.builder().dataTrend(backupTrends).build());
                }
            }
            if (collectItem.getType() == ObStorageMonitorObjectType.LOG_BACKUP) {
                BackupStorageTrend backupStorageTrend = trendMap.get(key);
                if (ObjectUtils.isNotEmpty(backupStorageTrend)) {
                    backupStorageTrend.getLogTrend().addAll(backupTrends);
                } else {
                    trendMap.put(key, BackupStorageTrend.builder().logTrend(backupTrends).build());
                }
            }
        });
        // Second pass: each tenant's raw series are replaced by aggregated, sorted series plus a
        // computed total, changing the map values in place.
        for (Map.Entry<String, BackupStorageTrend> entry : trendMap.entrySet()) {
            BackupStorageTrend trend = entry.getValue();
            List<ObStorageTrendItem> logBackupTrendAggregated = aggregateTrend(backupStrategy, trend.getLogTrend());
            List<ObStorageTrendItem> dataBackupTrendAggregated = aggregateTrend(backupStrategy, trend.getDataTrend());
            List<ObStorageTrendItem> totalBackupTrend = aggregateTotalBackupTrend(logBackupTrendAggregated,
                    dataBackupTrendAggregated);
            logBackupTrendAggregated.sort(storageTrendComparator);
            dataBackupTrendAggregated.sort(storageTrendComparator);
            totalBackupTrend.sort(storageTrendComparator);
            trend.setLogTrend(logBackupTrendAggregated);
            trend.setDataTrend(dataBackupTrendAggregated);
            trend.setTotalTrend(totalBackupTrend);
        }
        log.info("strategy={}, trendMap={}", backupStrategy, trendMap);
        return trendMap;
    }

    /**
     * Adds a root-directory collect item to the caller's list when the storage is NFS, so that
     * list changes; the directory is the sanitized full URL with a trailing slash.
     */
    public BackupStorageCollectInfo buildBackupCollectionInfo(OcpBackupObject ocpBackupObject,
            ObBackupStorageBaseInfo storageBaseInfo, List<BackupCollectItem> backupCollectItemList) {
        if (storageBaseInfo.isNfs()) {
            BackupCollectItem rootCollectItem = BackupCollectItem.builder()
                    .type(ObStorageMonitorObjectType.STORAGE_ROOT_DIRECTORY)
                    .directory(storageBaseInfo.getSanitizedCompleteStorageUrl() + "/")
                    .build();
            backupCollectItemList.add(rootCollectItem);
        }
        // The addressing model is the first value of the first advanced config named
        // "addressing_model"; a missing config or an empty value list leaves it null.
        return BackupStorageCollectInfo.builder()
                .ocpBackupObject(ocpBackupObject)
                .accessKey(storageBaseInfo.getObjectStorageAccessKey())
                .addressingModel(storageBaseInfo.getAdvancedConfigList()
                        .stream()
                        .filter(config -> "addressing_model".equals(config.getName()))
                        .findFirst()
                        .map(config -> CollectionUtils.isNotEmpty(config.getValues()) ? config.getValues().get(0)
                                : null)
                        .orElse(null))
                .backupStorageType(storageBaseInfo.getBackupStorageType())
                .collectItemList(backupCollectItemList)
                .hostList(backupStorageConnectManager.getBackupHostList(ocpBackupObject.getClusterId()))
                .build();
    }

    /**
     * 获取所有在线备份策略的存储收集信息，包括数据备份、日志备份和二级备份。
     * 日志独立存储时，数据备份和日志备份分别使用各自的存储配置生成收集信息；否则共用同一个存储配置。
     *
     * @return 当前所有备份存储对应的收集信息
     */
    public List<BackupStorageCollectInfo> getAllStorageCollectInfo() {
        List<OcpBackupStrategy> backupStrategies = backupStrategyService.listAllOnlineStrategies();
        log.info("collect backup storage info for clusters: {}",
                backupStrategies.stream().map(OcpBackupStrategy::getClusterName).collect(Collectors.joining(",")));
        List<BackupStorageCollectInfo> collectInfoList = new ArrayList<>();
        for (OcpBackupStrategy strategy : backupStrategies) {
            // The backup object is rebuilt from the strategy's cluster and tenant ids so every
            // collect item is built against the current object model.
            OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(
                    new ObBackupObject(strategy.getClusterId(), strategy.getTenantId()));
            // Each strategy has its own try block, so a failure skips only the rest of that
            // strategy; records it already added stay in the list and later strategies still run.
            try {
                List<BackupCollectItem> backupCollectItemList = buildCollectItemList(ocpBackupObject, strategy,
                        BackupCollectType.BACKUP_COLLECT);
                // Only physical strategies with independent log storage split their items; items
                // of types other than data or log backup then belong to neither list and are
                // dropped.
                if (strategy.getBackupMode().isPhysical() &&
                        strategy.getObBackupServiceStorageConfig().getLogStorageMode() == LogStorageMode.INDEPENDENT) {
                    // 日志独立存储，需要分别查询日志备份和数据备份的收集信息
                    List<BackupCollectItem> dataCollectItemList = backupCollectItemList.stream()
                            .filter(item -> item.getType() == ObStorageMonitorObjectType.DATA_BACKUP)
                            .collect(Collectors.toCollection(ArrayList::new));
                    List<BackupCollectItem> logCollectItemList = backupCollectItemList.stream()
                            .filter(item -> item.getType() == ObStorageMonitorObjectType.LOG_BACKUP)
                            .collect(Collectors.toCollection(ArrayList::new));
                    collectInfoList.add(buildBackupCollectionInfo(ocpBackupObject,
                            strategy.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo(),
                            dataCollectItemList));
                    // The log items get their own storage base info, resolved from the storage
                    // config, so their credentials and addressing model can differ from those of
                    // the data storage.
                    collectInfoList.add(buildBackupCollectionInfo(ocpBackupObject,
                            backupStorageConfigService.resolveEffectiveLogStorage(
                                    strategy.getObBackupServiceStorageConfig()),
                            logCollectItemList));
                } else {
                    // 一般场景，日志备份和数据备份使用同一个存储配置
                    collectInfoList.add(buildBackupCollectionInfo(ocpBackupObject,
                            strategy.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo(),
                            backupCollectItemList));
                }
                // 支持二级备份场景，获取二级备份路径的收集信息
                if (!ObjectUtils.isEmpty(strategy.getSecondaryId())) {
                    // A secondary backup gets another collect-info record built from the secondary
                    // storage config; ObjectUtils.isEmpty treats a null id as absent.
                    List<BackupCollectItem> secondaryBackupCollectItemList = buildCollectItemList(ocpBackupObject,
                            strategy, BackupCollectType.SECONDARY_BACKUP_COLLECT);
                    collectInfoList.add(buildBackupCollectionInfo(ocpBackupObject,
                            strategy.getObSecondaryBackupConfig().getStorageConfig().getObBackupStorageBaseInfo(),
                            secondaryBackupCollectItemList));
                }
            } catch (Exception ex) {
                // Logs both the message and the stack trace and then moves to the next strategy.
                log.error("build backup collect info failed, ex={}", ex.getMessage(), ex);
            }
        }
        log.info("collectInfoList={}", collectInfoList);
        return collectInfoList;
    }

    /**
     * Merges trend items of one object type into the caller's aggregation list, which is changed
     * in place; items of other types are skipped.
     */
    public void computeAggregationTrend(List<ObStorageTrendItem> trend,
            List<ObStorageTrendAggregationItem> aggregationTrend,
            ObStorageMonitorObjectType obStorageMonitorObjectType) {
        trend.forEach(item -> {
            if (item.getObStorageMonitorObjectType() != obStorageMonitorObjectType) {
                return;
            }
            // Each item joins the first existing aggregation item that accepts it, so the result
            // depends on input order; if none accepts it, the item starts a new aggregation entry.
            Optional<ObStorageTrendAggregationItem> any = aggregationTrend.stream()
                    .filter(aggregationItem -> aggregationItem.canBeAggregatedWith(item))
                    .findFirst();
            if (any.isPresent()) {
                ObStorageTrendAggregationItem existedAggregationItem = any.get();
                existedAggregationItem.aggregate(item);
            } else {
                aggregationTrend.add(new ObStorageTrendAggregationItem(item));
            }
        });
    }

    /**
     * Linear search by exact Timestamp equality, which also compares nanoseconds; returns null
     * when no item matches.
     */
    public ObStorageTrendAggregationItem getItemByCollectTime(List<ObStorageTrendAggregationItem> items,
            Timestamp collectTime) {
        Optional<ObStorageTrendAggregationItem> firstMatch = items.stream()
                .filter(item -> item.getCollectTime().equals(collectTime))
                .findFirst();
        if (firstMatch.isPresent()) {
            return firstMatch.get();
        }
        return null;
    }

    /**
     * Builds the final response from the three aggregated series, with the total series as the set
     * of time points.
     */
    public ObStorageTrend optimizeAggregationTrend(List<ObStorageTrendAggregationItem> logBackupTrend,
            List<ObStorageTrendAggregationItem> dataBackupTrend, List<ObStorageTrendAggregationItem> totalBackupTrend) {
        // 按照时间排序，以便后续处理
        List<ObStorageTrendAggregationItem> sortedLogBackupTrend = SortUtils.sort(logBackupTrend,
                ObStorageTrendAggregationItem.class,
                Sort.by(Sort.Order.asc("collectTime")));
        List<ObStorageTrendAggregationItem> sortedDataBackupTrend = SortUtils.sort(dataBackupTrend,
                ObStorageTrendAggregationItem.class,
                Sort.by(Sort.Order.asc("collectTime")));
        List<ObStorageTrendAggregationItem> sortedTotalBackupTrend = SortUtils.sort(totalBackupTrend,
                ObStorageTrendAggregationItem.class,
                Sort.by(Sort.Order.asc("collectTime")));

        // Each optimization item pairs a total point with the log and data points at the same
        // time; either of those may be null.
        List<ObStorageTrendOptimizationItem> optimizationItems = new ArrayList<>();

        // 以总数趋势为基准，填充日志和数据趋势
        sortedTotalBackupTrend.forEach(totalTrendItem -> {
            ObStorageTrendAggregationItem logItem = getItemByCollectTime(sortedLogBackupTrend,
                    totalTrendItem.getCollectTime());
            ObStorageTrendAggregationItem dataItem = getItemByCollectTime(sortedDataBackupTrend,
                    totalTrendItem.getCollectTime());
            // 只保留日志或数据至少有一项匹配的时间点
            if (logItem != null || dataItem != null) {
                // needFiltered on the built item later decides whether this time point is dropped.
                optimizationItems.add(ObStorageTrendOptimizationItem.builder()
                        .collectTime(totalTrendItem.getCollectTime())
                        .dataBackupItem(dataItem)
                        .logBackupItem(logItem)
                        .totalBackupItem(totalTrendItem)
                        .build());
            }
        });

        // 过滤需要剔除的时间点，转换为最终的结果
        List<ObStorageTrendItem> totalFinalTrend = new ArrayList<>();
        List<ObStorageTrendItem> logFinalTrend = new ArrayList<>();
        List<ObStorageTrendItem> dataFinalTrend = new ArrayList<>();
        // A kept point always adds its total, but adds log or data only when present, so those two
        // lists can be shorter than the total list.
        optimizationItems.stream()
                .filter(item -> !item.needFiltered())
                .forEach(item -> {
                    totalFinalTrend.add(item.getTotalBackupItem().convert());
                    if (item.getLogBackupItem() != null) {
                        logFinalTrend.add(item.getLogBackupItem().convert());
                    }
                    if (item.getDataBackupItem() != null) {
                        dataFinalTrend.add(item.getDataBackupItem().convert());
                    }
                });
        // The three lists stay in ascending time order, unlike the newest-first series returned by
        // queryBackupStorageTrend.
        return ObStorageTrend.builder()
                .totalBackupTrend(totalFinalTrend)
                .dataBackupTrend(dataFinalTrend)
                .logBackupTrend(logFinalTrend)
                .build();
    }
}
