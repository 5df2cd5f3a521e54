/*
 * Reads backup metadata from backup storage and turns it into recoverable-time summaries for
 * OceanBase clusters and tenants. Cluster discovery lists the storage root and up to two directory
 * levels below each entry, then matches the paths against the logical and physical layout
 * patterns. The parse methods fetch data-backup versions and log-backup intervals through a
 * BackupInfoManager, filter them by the query time scope, and build day, month or section-item
 * views in aggregateTenantBackupInfo. They then run a post-aggregation step that adds real
 * recoverable intervals and truncates items to the scope. Cluster parsing builds each tenant's
 * view first and merges those views into one cluster-wide aggregation; when data and log storage
 * differ, per-tenant metadata is fetched in parallel on the shared backup executor.
 */
package com.veldevel.ocp.backup.internal.data.info;

import com.veldevel.backup.core.concurrent.BackupExecutorFactory;
import com.veldevel.backup.core.data.info.BackupInfoManager;
import com.veldevel.backup.core.data.model.DataBackupVersionInfo;
import com.veldevel.backup.core.data.model.LogBackupVersionListInfo;
import com.veldevel.backup.core.data.model.TenantBackupFormatInfo;
import com.veldevel.backup.core.data.model.TenantBackupVersionInfo;
import com.veldevel.backup.core.data.model.TenantNameInfo;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.model.TimeScope;
import com.veldevel.ocp.backup.BackupInfoService;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.ObQueryTimeScopeType;
import com.veldevel.ocp.backup.enums.ObRecoverableSectionItemType;
import com.veldevel.ocp.backup.internal.BackupInfoManagerFactory;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.data.file.common.BackupFileManager;
import com.veldevel.ocp.backup.internal.operation.BackupStorageConverter;
import com.veldevel.ocp.backup.model.BackupFileClusterInfo;
import com.veldevel.ocp.backup.model.LatestMonthsAggregation;
import com.veldevel.ocp.backup.model.LatestSevenDaysAggregation;
import com.veldevel.ocp.backup.model.LatestYearsAggregation;
import com.veldevel.ocp.backup.model.MonthsRecoverableStatics;
import com.veldevel.ocp.backup.model.ObRecoverableInfoAggregation;
import com.veldevel.ocp.backup.model.ObRecoverableSectionItem;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKeyModel;
import com.veldevel.ocp.backup.model.dto.response.ObClusterBackupInfo;
import com.veldevel.ocp.backup.model.dto.response.ObTenantBackupInfo;
import com.veldevel.ocp.common.util.ListUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.io.FileNotFoundException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BackupInfoServiceImpl implements BackupInfoService {
    private static final Pattern LOGICAL_BACKUP_CLUSTER_NAME_PATTERN = Pattern.compile(
        "^(.+)/(\\w+)/base_data_");
    /**
     * Cluster-level physical layout: "<root>/<clusterName>/<obClusterId>/incarnation_...". For
     * example, "root/c1/1001/incarnation_1" yields root "root", name "c1" and id 1001.
     */
    private static final Pattern PHYSICAL_BACKUP_CLUSTER_NAME_PATTERN = Pattern.compile(
        "^(.+)/(\\w+)/(\\d+)/incarnation_");
    /**
     * Tenant-level physical layout, using the same three groups as the cluster pattern but with a
     * "tenant_incarnation_" directory after the id.
     */
    private static final Pattern PHYSICAL_BACKUP_TENANT_NAME_PATTERN = Pattern.compile(
        "^(.+)/(\\w+)/(\\d+)/tenant_incarnation_");
    /**
     * Matches a whole file name, not a path; group 1 is the numeric suffix that
     * getTdeBackupKeyPath compares to pick the largest.
     */
    private static final Pattern TDE_ENCRYPTION_PATTEN = Pattern.compile("^tde_encryption_(\\d+)$");


    /**
     * Used to list directories and check existence on whatever storage a connect info describes;
     * every storage access in the cluster-discovery and validation methods goes through it.
     */
    @Autowired
    private BackupFileManager backupFileManager;

    /**
     * Looks up metadb tenant entities, so tenants found in backup files can be matched to managed
     * tenants by cluster id and ob tenant id.
     */
    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    /**
     * Supplies the advanced physical manager that the path-based V4 methods use, instead of a
     * manager passed in by the caller.
     */
    @Autowired
    private BackupInfoManagerFactory backupInfoManagerFactory;


    /**
     * Uses find(), so anything after "base_data_" is ignored. Returns null when there is no match;
     * callers filter out the nulls.
     */
    BackupFileClusterInfo parseLogicalClusterInfoFromUri(String uri) {
        Matcher m = LOGICAL_BACKUP_CLUSTER_NAME_PATTERN.matcher(uri);
        if (m.find()) {
            String rootUri = m.group(1);
            String clusterName = m.group(2);
            return BackupFileClusterInfo.logical(rootUri, clusterName);
        }
        return null;
    }

    /**
     * Tries the cluster-level pattern first and the tenant-level pattern only when the first one
     * does not match. Returns null when neither gives a numeric cluster id, so callers can fall
     * back to listing one level deeper.
     */
    BackupFileClusterInfo parsePhysicalClusterInfoFromUri(String uri) {
        Matcher m;
        if ((m = PHYSICAL_BACKUP_CLUSTER_NAME_PATTERN.matcher(uri)).find()) {
            String rootUri = m.group(1);
            String clusterName = m.group(2);
            String obClusterId = m.group(3);
            if (StringUtils.isNumeric(obClusterId)) {
                return BackupFileClusterInfo.physical(rootUri, clusterName, Long.valueOf(obClusterId));
            }
        } else if ((m = PHYSICAL_BACKUP_TENANT_NAME_PATTERN.matcher(uri)).find()) {
            String rootUri = m.group(1);
            String clusterName = m.group(2);
            String obClusterId = m.group(3);
            if (StringUtils.isNumeric(obClusterId)) {
                return BackupFileClusterInfo.physical(rootUri, clusterName, Long.valueOf(obClusterId));
            }
        }
        return null;
    }

    /**
     * Walks the root listing, trying each entry and its children as logical backup paths. Then,
     * among the children, it looks for physical id or incarnation directories and tries each one
     * and its own children. A layout such as "root/c1/1001/incarnation_1" is found as follows:
     * entry "root/c1" has child "root/c1/1001" (numeric). That child does not match itself, but
     * its child "root/c1/1001/incarnation_1" does, giving cluster c1 with id 1001.
     */
    public List<BackupFileClusterInfo> getBackupClustersFromFile(BackupStorageConnectInfo connectInfo) {
        List<BackupFileClusterInfo> result = new ArrayList<>();

        List<String> directoryList = backupFileManager.getFileListNoRecursivelyWithoutException(connectInfo.getUri(),
            connectInfo);
        log.debug("directoryList={}", directoryList);
        for (String directory : directoryList) {
            // A logical match on the entry itself adds it directly; otherwise each child of the
            // entry gets one try, which covers layouts with one extra directory level above
            // base_data_.
            BackupFileClusterInfo clusterInfo = parseLogicalClusterInfoFromUri(directory);
            if (clusterInfo != null) {
                result.add(clusterInfo);
            } else {
                backupFileManager.getFileListNoRecursivelyWithoutException(directory, connectInfo)
                    .stream()
                    .map(this::parseLogicalClusterInfoFromUri)
                    .filter(Objects::nonNull)
                    .forEach(result::add);
            }

            // Keeps only children whose last path segment is all digits (an ob cluster id) or a
            // first incarnation directory. Other children are never searched for physical layouts,
            // and the directory is listed a second time here, separately from the logical search.
            List<String> physicalDirectoryList = backupFileManager
                .getFileListNoRecursivelyWithoutException(directory, connectInfo)
                .stream()
                .filter(path -> {
                    String fileName = Paths.get(path).getFileName().toString();
                    return StringUtils.isNumeric(fileName)
                        || StringUtils.startsWith(fileName, "incarnation_1")
                        || StringUtils.startsWith(fileName, "tenant_incarnation_1");
                })
                .collect(Collectors.toList());
            log.debug("physicalDirectoryList={}", physicalDirectoryList);
            // A physical directory matching a pattern itself is added; otherwise its children are
            // tried, which handles the numeric-id directory whose incarnation child carries the
            // full pattern.
            for (String physicalDirectory : physicalDirectoryList) {
                clusterInfo = parsePhysicalClusterInfoFromUri(physicalDirectory);
                if (clusterInfo != null) {
                    result.add(clusterInfo);
                } else {
                    backupFileManager.getFileListNoRecursivelyWithoutException(physicalDirectory, connectInfo)
                        .stream()
                        .map(this::parsePhysicalClusterInfoFromUri)
                        .filter(Objects::nonNull)
                        .forEach(result::add);
                }
            }
        }
        // The same cluster can be reached through several routes in the loops above (logical and
        // physical, cluster and tenant incarnations), so entries are reduced to one per cluster
        // name and ob cluster id.
        return ListUtils.removeDuplicate(result, BackupFileClusterInfo::getClusterNameAndObClusterId);
    }

    /**
     * Checks only that the log storage is reachable; for non-file storage this means the storage
     * root, not the configured path.
     */
    public void validateIndependentLogStorage(BackupStorageConnectInfo dataConnectInfo,
        BackupStorageConnectInfo logConnectInfo) {
        validateIndependentLogStorage(dataConnectInfo, logConnectInfo, false);
    }

    /**
     * Checks the full configured log path, which is needed when the path is read as a restore
     * source.
     */
    public void validateIndependentLogRestoreSource(BackupStorageConnectInfo dataConnectInfo,
        BackupStorageConnectInfo logConnectInfo) {
        validateIndependentLogStorage(dataConnectInfo, logConnectInfo, true);
    }

    private void validateIndependentLogStorage(BackupStorageConnectInfo dataConnectInfo,
        BackupStorageConnectInfo logConnectInfo, boolean validateConfiguredPath) {
        // Reference equality marks shared storage: overloads that take one connect info pass the
        // same object twice, so there is no separate log storage to check.
        if (dataConnectInfo == logConnectInfo) {
            return;
        }
        BackupStorageType storageType = logConnectInfo.getStorageType();
        // For non-file storage without path validation, only prefix plus root path is probed, for
        // example the bucket. File storage, and any call validating the configured path, probes
        // the sanitized full URL instead.
        String validationUri = storageType.notFile() && !validateConfiguredPath
            ? storageType.getPrefix() + logConnectInfo.getRootPath() : logConnectInfo.getSanitizedBareUrl();
        boolean accessible = false;
        // Any exception from the existence check is logged and left as "not accessible", so all
        // failures surface as the same UnexpectedException below.
        try {
            accessible = backupFileManager.doesFileExist(validationUri, logConnectInfo);
        } catch (Exception e) {
            log.warn("validate independent log backup storage failed, storageType={}", storageType);
        }
        if (!accessible) {
            // The message tells whether the configured path or the storage itself failed, matching
            // the flag chosen by the two public entry points.
            throw new UnexpectedException(ErrorCodes.BACKUP_PARSER_INFO_ERROR,
                new Object[] {validateConfiguredPath
                    ? "log backup storage path is not accessible" : "log backup storage is not accessible"});
        }
    }

    /**
     * Passes the one connect info as both data and log storage, so the reference-equality checks
     * downstream take the shared-storage path.
     */
    public ObClusterBackupInfo parseObClusterBackupInfo(BackupInfoManager backupInfoManager,
        OcpBackupObject ocpBackupObject, QueryTimeScope timeScope, BackupStorageConnectInfo connectInfo) {
        return parseObClusterBackupInfo(backupInfoManager, ocpBackupObject, timeScope, connectInfo,
            connectInfo);
    }

    public ObClusterBackupInfo parseObClusterBackupInfo(BackupInfoManager backupInfoManager,
        OcpBackupObject ocpBackupObject, QueryTimeScope timeScope, BackupStorageConnectInfo dataConnectInfo,
        BackupStorageConnectInfo logConnectInfo) {
        // Metadata read failures are tolerated here: the caller gets a cluster info holding only
        // the backup object.
        return parseObClusterBackupInfo(backupInfoManager, ocpBackupObject, timeScope, dataConnectInfo, logConnectInfo,
            false);
    }

    /**
     * Reads tenant lists and cluster data versions, then builds each tenant's filtered and
     * aggregated view, merges those views into the cluster aggregation, and post-processes both.
     * With failOnDataMetadataError set, metadata failures from any manager except the logical one
     * are thrown as UnexpectedException instead of giving an empty result.
     */
    public ObClusterBackupInfo parseObClusterBackupInfo(BackupInfoManager backupInfoManager,
        OcpBackupObject ocpBackupObject, QueryTimeScope timeScope, BackupStorageConnectInfo dataConnectInfo,
        BackupStorageConnectInfo logConnectInfo, boolean failOnDataMetadataError) {
        String clusterName = ocpBackupObject.getClusterName();
        Long clusterId = ocpBackupObject.getClusterId();
        Long obClusterId = ocpBackupObject.getObClusterId();

        log.info("parse cluster backup info, clusterName = {}, clusterId = {}", clusterName, clusterId);

        ObQueryTimeScopeType queryTimeScopeType = timeScope.getQueryTimeScopeType();

        List<DataBackupVersionInfo> clusterDataBackupInfoList;
        Map<String, String> tenantIdNameMap;
        TenantNameInfo tenantNameInfo;
        try {
            if (ocpBackupObject.getObVersion() != null && ObSdkUtils
                .versionAfter(ocpBackupObject.getObVersion(), "4.0.0.0")) {
                clusterDataBackupInfoList = new ArrayList<>();
                tenantNameInfo = backupInfoManager.getTenantNameInfo(clusterName, obClusterId, dataConnectInfo);
                log.info("tenantNameInfo = {}", tenantNameInfo);
                tenantIdNameMap = tenantNameInfo.getTenantNameInfoItemList().stream().collect(
                    Collectors.toMap(item -> String.valueOf(item.getObTenantId()),
                        TenantNameInfo.TenantNameInfoItem::getTenantName));
            } else {
                // Older versions need three independent reads, so they run concurrently on the
                // common backup executor. Checked exceptions are wrapped in RuntimeException
                // because a Supplier cannot throw them.
                CompletableFuture<List<DataBackupVersionInfo>> dataBackupInfoListFeature =
                    CompletableFuture.supplyAsync(() -> {
                        try {
                            return backupInfoManager.getDataBackupInfo(clusterName, obClusterId, dataConnectInfo);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }, BackupExecutorFactory.getBackupCommonExecutor());
                CompletableFuture<Map<String, String>> tenantIdNameMapFeature =
                    CompletableFuture.supplyAsync(() -> {
                        try {
                            return backupInfoManager.getTenantIdNameMap(clusterName, obClusterId, dataConnectInfo);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }, BackupExecutorFactory.getBackupCommonExecutor());
                CompletableFuture<TenantNameInfo> tenantNameInfoFeature =
                    CompletableFuture.supplyAsync(() -> {
                        try {
                            return backupInfoManager
                                .getTenantNameInfo(clusterName, obClusterId, dataConnectInfo)
                                .adjust();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }, BackupExecutorFactory.getBackupCommonExecutor());
                // Waits for all three reads; a failure surfaces as a CompletionException and is
                // handled by the catch below. The later join calls then return already-completed
                // values.
                CompletableFuture.allOf(dataBackupInfoListFeature, tenantIdNameMapFeature, tenantNameInfoFeature)
                    .join();
                // Only cluster-level data versions are filtered here; tenant data versions are
                // filtered one tenant at a time in the loop below.
                clusterDataBackupInfoList = filterDataBackupByTimeScope(dataBackupInfoListFeature.join(),
                    timeScope.getTimeScope());
                log.debug("clusterDataVersionInfoList = {}", clusterDataBackupInfoList);
                tenantIdNameMap = tenantIdNameMapFeature.join();
                log.debug("tenantIdNameMap = {}", tenantIdNameMap);
                tenantNameInfo = tenantNameInfoFeature.join();
                log.debug("tenantNameInfo = {}", tenantNameInfo);
            }
        } catch (Exception e) {
            log.error("parse cluster backup info failed, caused by {}", e.getMessage(), e);
            // The logical manager is exempt from failing, so logical backups keep the empty-result
            // behaviour even when strict failure is requested.
            if (failOnDataMetadataError && !(backupInfoManager instanceof LogicalBackupInfoManager)) {
                throw new UnexpectedException(e, ErrorCodes.BACKUP_PARSER_INFO_ERROR,
                        new Object[] {e.getMessage()});
            }
            // The fallback result carries only the backup object; no tenant list or aggregation is
            // set on it here.
            return new ObClusterBackupInfo(ocpBackupObject);
        }
        // The sys tenant is removed from the map in place, so it gets no tenant entry and no
        // per-tenant fetch.
        tenantIdNameMap.remove(String.valueOf(BackupConstants.SYS_TENANT_ID));
        List<TenantBackupVersionInfo> resultList;
        // With shared storage the manager's combined read is used; otherwise each tenant's data
        // and log metadata are fetched separately so that two connect infos can be passed.
        if (dataConnectInfo == logConnectInfo) {
            resultList = backupInfoManager.getDataAndLogBackupInfo(clusterName, obClusterId,
                    tenantIdNameMap, dataConnectInfo);
        } else {
            resultList = getDataAndLogBackupInfo(backupInfoManager, clusterName, obClusterId,
                    tenantIdNameMap, dataConnectInfo, logConnectInfo);
        }
        List<ObTenantBackupInfo> tenantBackupInfoList = new LinkedList<>();
        // Per tenant: filter data versions to the scope, keep logs back to the earliest retained
        // data backup, and clamp the log start to the tenant's creation time when it is known. It
        // then maps the tenant to metadb and aggregates.
        for (TenantBackupVersionInfo tenantBackupVersionInfo : resultList) {
            Long obTenantId = tenantBackupVersionInfo.getObTenantId();
            String tenantName = tenantBackupVersionInfo.getTenantName();

            // get the data info after filtered
            List<DataBackupVersionInfo> tenantDataVersionAfterFiltered = filterDataBackupByTimeScope(
                tenantBackupVersionInfo.getDataBackupVersionInfoList(), timeScope.getTimeScope());
            log.info("tenantDataVersionAfterFiltered={}", tenantDataVersionAfterFiltered);
            LogBackupVersionListInfo logBackupVersionListInfoAfterFiltered =
                filterLogBackupByTimeScope(tenantBackupVersionInfo.getLogBackupVersionListInfo(),
                    timeScope.getTimeScope(), tenantDataVersionAfterFiltered);
            // find may return null, for example for a tenant missing from the name info; the log
            // start is then left as the filter produced it.
            TenantNameInfo.TenantNameInfoItem tenantInfoItem = tenantNameInfo.find(obTenantId);
            if (tenantInfoItem != null) {
                logBackupVersionListInfoAfterFiltered.adjustPhysicalStartTimestamp(tenantInfoItem.getCreateTime());
            }
            log.info("logBackupVersionListInfoAfterFiltered={}", logBackupVersionListInfoAfterFiltered);
            // Starts from the backup-side identity; the metadb lookup below may replace the name
            // and add the cluster and tenant ids.
            OcpBackupObject tenantBackupObject = new OcpBackupObject(obClusterId, clusterName, obTenantId,
                tenantName);

            Optional<ObTenantEntity> tenantOptional;
            // Only when the backup object has a cluster id and metadb has a tenant with this ob
            // tenant id are the ids and name taken from metadb; otherwise the name from backup
            // metadata stays.
            if (clusterId != null && (tenantOptional = backupOcpMetaDaoManager.getTenantOptional(clusterId, obTenantId
            )).isPresent()) {
                ObTenantEntity tenant = tenantOptional.get();
                tenantBackupObject.setClusterId(clusterId);
                tenantBackupObject.setTenantId(tenant.getId());
                tenantBackupObject.setTenantName(tenant.getName());
            }

            ObTenantBackupInfo tenantBackupInfo = aggregateTenantBackupInfo(tenantBackupObject, queryTimeScopeType,
                tenantDataVersionAfterFiltered, logBackupVersionListInfoAfterFiltered);
            tenantBackupInfo.setObTenantId(obTenantId);
            tenantBackupInfoList.add(tenantBackupInfo);
        }

        // Built from the tenant aggregations before they are post-processed, so the cluster merge
        // sees tenant items without real-recoverable items and without truncation.
        ObRecoverableInfoAggregation obRecoverableInfoAggregation = aggregationObClusterBackupInfo(queryTimeScopeType,
            clusterDataBackupInfoList, tenantBackupInfoList);

        ObClusterBackupInfo clusterBackupInfo = new ObClusterBackupInfo(ocpBackupObject);
        clusterBackupInfo.setTenantBackupInfos(tenantBackupInfoList);
        clusterBackupInfo.setObRecoverableInfoAggregation(obRecoverableInfoAggregation);
        // Each tenant view and the cluster view get the same post-processing: real recoverable
        // items are added first, then everything is truncated to the time scope.
        clusterBackupInfo.getTenantBackupInfos()
            .forEach(tenantBackupInfo1 -> postAggregateTenantBackupInfo(tenantBackupInfo1, timeScope.getTimeScope()));
        postAggregateClusterBackupInfo(clusterBackupInfo, timeScope.getTimeScope());
        return clusterBackupInfo;
    }

    /**
     * Starts one task per tenant entry on the common backup executor and joins them in the map's
     * iteration order. The first failing join throws, and no result list is returned in that case.
     */
    private List<TenantBackupVersionInfo> getDataAndLogBackupInfo(BackupInfoManager backupInfoManager,
        String clusterName, Long obClusterId, Map<String, String> tenantIdNameMap, BackupStorageConnectInfo dataConnectInfo,
        BackupStorageConnectInfo logConnectInfo) {
        List<CompletableFuture<TenantBackupVersionInfo>> futures = tenantIdNameMap.entrySet().stream()
                .map(entry -> CompletableFuture.supplyAsync(
                () -> getDataAndLogBackupInfo(backupInfoManager, clusterName, obClusterId, entry, dataConnectInfo,
                logConnectInfo),
                BackupExecutorFactory.getBackupCommonExecutor()))
                        .collect(Collectors.toList());
        return futures.stream().map(this::joinBackupInfo).collect(Collectors.toList());
    }

    /**
     * Unwraps a CompletionException so the task's own runtime exception, usually the
     * UnexpectedException thrown by the per-tenant method, reaches the caller. A cause that is not
     * a RuntimeException keeps the wrapper.
     */
    private TenantBackupVersionInfo joinBackupInfo(CompletableFuture<TenantBackupVersionInfo> future) {
        try {
            return future.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Fetches one tenant's data versions and log metadata from separate storages. Long.valueOf
     * runs before the try, so a non-numeric key escapes as NumberFormatException rather than
     * UnexpectedException.
     */
    private TenantBackupVersionInfo getDataAndLogBackupInfo(BackupInfoManager backupInfoManager, String clusterName,
            Long obClusterId, Map.Entry<String, String> entry, BackupStorageConnectInfo dataConnectInfo,
            BackupStorageConnectInfo logConnectInfo) {
        Long obTenantId = Long.valueOf(entry.getKey());
        String tenantName = entry.getValue();
        try {
            TenantBackupVersionInfo tenantBackupVersionInfo =
                    new TenantBackupVersionInfo(obClusterId, clusterName, obTenantId, tenantName);
            // A failure reading data versions is not tolerated; it reaches the outer catch and
            // becomes an UnexpectedException.
            tenantBackupVersionInfo.setDataBackupVersionInfoList(
                    backupInfoManager.getDataBackupInfo(clusterName, obClusterId, tenantName, obTenantId,
                    dataConnectInfo));
            try {
                LogBackupVersionListInfo logBackupVersionListInfo;
                // The mixed manager receives both connect infos; every other manager reads logs
                // from the log storage alone.
                if (backupInfoManager instanceof MixedBackupInfoManager) {
                    logBackupVersionListInfo =
                            ((MixedBackupInfoManager) backupInfoManager).getLogBackupInfo(clusterName, obClusterId,
                            obTenantId, dataConnectInfo, logConnectInfo);
                } else {
                    logBackupVersionListInfo = backupInfoManager.getLogBackupInfo(clusterName, obClusterId, obTenantId,
                            logConnectInfo);
                }
                tenantBackupVersionInfo.setLogBackupVersionListInfo(logBackupVersionListInfo);
            } catch (Exception e) {
                // Only a missing-file error anywhere in the cause chain is tolerated; the tenant
                // then gets an empty log list instead of failing the whole cluster.
                if (!isMissingBackupObject(e)) {
                    throw e;
                }
                log.info("tenant log backup metadata does not exist, clusterName={}, obClusterId={}, obTenantId={}",
                        clusterName, obClusterId, obTenantId);
                tenantBackupVersionInfo.setLogBackupVersionListInfo(new LogBackupVersionListInfo());
            }
            return tenantBackupVersionInfo;
        } catch (Exception e) {
            log.error("parse tenant backup info failed, clusterName={}, obClusterId={}, obTenantId={}", clusterName,
                    obClusterId, obTenantId, e);
            throw new UnexpectedException(ErrorCodes.BACKUP_PARSER_INFO_ERROR, new Object[] {e.getMessage()});
        }
    }

    /**
     * Walks the cause chain until it reaches null. For example, a RuntimeException wrapping a
     * NoSuchFileException returns true, while an IOException with no such cause returns false.
     */
    private boolean isMissingBackupObject(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof FileNotFoundException || current instanceof NoSuchFileException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Single-storage variant: the same object is passed as data and log storage, so a missing log
     * metadata error is not tolerated.
     */
    public ObTenantBackupInfo parseObTenantBackupInfo(BackupInfoManager backupInfoManager,
        OcpBackupObject ocpBackupObject, QueryTimeScope timeScope, BackupStorageConnectInfo connectInfo) {
        return parseObTenantBackupInfo(backupInfoManager, ocpBackupObject, timeScope, connectInfo, connectInfo);
    }

    /**
     * Reads one tenant's data versions and log metadata with the given manager, filters them to
     * the scope, aggregates them and post-processes the result. Every failure is rethrown as
     * UnexpectedException.
     */
    public ObTenantBackupInfo parseObTenantBackupInfo(BackupInfoManager backupInfoManager,
        OcpBackupObject ocpBackupObject, QueryTimeScope timeScope, BackupStorageConnectInfo dataConnectInfo,
        BackupStorageConnectInfo logConnectInfo) {

        try {
            List<DataBackupVersionInfo> tenantDataVersionList = backupInfoManager
                .getDataBackupInfo(ocpBackupObject.getClusterName(), ocpBackupObject.getObClusterId(),
                    ocpBackupObject.getTenantName(), ocpBackupObject.getObTenantId(), dataConnectInfo);
            List<DataBackupVersionInfo> tenantDataVersionAfterFiltered =
                filterDataBackupByTimeScope(tenantDataVersionList, timeScope.getTimeScope());
            LogBackupVersionListInfo logBackupVersionListInfo;
            try {
                if (backupInfoManager instanceof MixedBackupInfoManager) {
                    logBackupVersionListInfo =
                            ((MixedBackupInfoManager) backupInfoManager).getLogBackupInfo(ocpBackupObject.getClusterName(),
                            ocpBackupObject.getObClusterId(), ocpBackupObject.getObTenantId(), dataConnectInfo,
                            logConnectInfo);
                } else {
                    logBackupVersionListInfo = backupInfoManager.getLogBackupInfo(ocpBackupObject.getClusterName(),
                            ocpBackupObject.getObClusterId(), ocpBackupObject.getObTenantId(), logConnectInfo);
                }
            } catch (Exception e) {
                // Unlike the per-tenant path of cluster parsing, missing log metadata is accepted
                // only when log storage is a different object from data storage; with shared
                // storage it is rethrown.
                if (dataConnectInfo == logConnectInfo || !isMissingBackupObject(e)) {
                    throw e;
                }
                log.info("tenant log backup metadata does not exist, clusterName={}, obClusterId={}, obTenantId={}",
                        ocpBackupObject.getClusterName(), ocpBackupObject.getObClusterId(),
                        ocpBackupObject.getObTenantId());
                logBackupVersionListInfo = new LogBackupVersionListInfo();
            }
            LogBackupVersionListInfo logBackupVersionListInfoAfterFiltered =
                filterLogBackupByTimeScope(logBackupVersionListInfo, timeScope.getTimeScope(),
                    tenantDataVersionAfterFiltered);
            ObTenantBackupInfo tenantBackupInfo =
                aggregateTenantBackupInfo(ocpBackupObject, timeScope.getQueryTimeScopeType(),
                    tenantDataVersionAfterFiltered, logBackupVersionListInfoAfterFiltered);
            postAggregateTenantBackupInfo(tenantBackupInfo, timeScope.getTimeScope());
            return tenantBackupInfo;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new UnexpectedException(ErrorCodes.BACKUP_PARSER_INFO_ERROR, new Object[] {e.getMessage()});
        }
    }

    /**
     * Single-storage variant of the path-based read, passing the one connect info as both data and
     * log storage.
     */
    public ObTenantBackupInfo parseObTenantBackupInfoAfterV4(Path tenantDataBackupPath, Path tenantClogBackupPath,
        QueryTimeScope timeScope, BackupStorageConnectInfo connectInfo) {
        return parseObTenantBackupInfoAfterV4(tenantDataBackupPath, tenantClogBackupPath, timeScope, connectInfo,
                connectInfo);
    }

    /**
     * Path-based variant that always uses the advanced physical manager. Any read failure,
     * including a missing log, is rethrown as UnexpectedException.
     */
    public ObTenantBackupInfo parseObTenantBackupInfoAfterV4(Path tenantDataBackupPath, Path tenantClogBackupPath,
        QueryTimeScope timeScope, BackupStorageConnectInfo dataConnectInfo, BackupStorageConnectInfo logConnectInfo) {
        try {
            // Drops everything from the first "?" on, so that a path such as "root/tenant?host=x"
            // becomes "root/tenant" before it is used as a storage path.
            tenantDataBackupPath = Paths.get(StringUtils.substringBefore(tenantDataBackupPath.toString(), "?"));
            tenantClogBackupPath = Paths.get(StringUtils.substringBefore(tenantClogBackupPath.toString(), "?"));

            List<DataBackupVersionInfo> tenantDataVersionList = backupInfoManagerFactory
                    .getPhysicalAdvancedBackupInfoManager().getDataBackupInfo(tenantDataBackupPath, dataConnectInfo);
            List<DataBackupVersionInfo> tenantDataVersionAfterFiltered =
                    filterDataBackupByTimeScope(tenantDataVersionList, timeScope.getTimeScope());
            LogBackupVersionListInfo logBackupVersionListInfo = backupInfoManagerFactory
                    .getPhysicalAdvancedBackupInfoManager().getLogBackupInfo(tenantClogBackupPath, logConnectInfo);
            LogBackupVersionListInfo logBackupVersionListInfoAfterFiltered =
                    filterLogBackupByTimeScope(logBackupVersionListInfo, timeScope.getTimeScope(),
                    tenantDataVersionAfterFiltered);
            // A path-based read has no cluster or tenant identity, so the result is built around
            // an empty backup object.
            ObTenantBackupInfo tenantBackupInfo =
                    aggregateTenantBackupInfo(new OcpBackupObject(), timeScope.getQueryTimeScopeType(),
                    tenantDataVersionAfterFiltered, logBackupVersionListInfoAfterFiltered);
            postAggregateTenantBackupInfo(tenantBackupInfo, timeScope.getTimeScope());
            return tenantBackupInfo;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new UnexpectedException(ErrorCodes.BACKUP_PARSER_INFO_ERROR, new Object[] {e.getMessage()});
        }
    }

    /**
     * Reads tenant format information from a data backup path with the advanced physical manager;
     * failures are logged and rethrown as UnexpectedException.
     */
    public TenantBackupFormatInfo getTenantInfoFromCustomDataPath(Path tenantDataBackupPath,
        BackupStorageConnectInfo connectInfo) {
        try {
            return backupInfoManagerFactory.getPhysicalAdvancedBackupInfoManager()
                .getTenantFormatInfo(tenantDataBackupPath, connectInfo);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new UnexpectedException(ErrorCodes.BACKUP_PARSER_INFO_ERROR, new Object[] {e.getMessage()});
        }
    }

    /**
     * Strips any query string, lists the directory and keeps the largest numeric suffix among
     * names matching tde_encryption_<n>. For files tde_encryption_100 and tde_encryption_250 it
     * returns a storage string for tde_encryption_250. It returns empty when nothing matches,
     * including when the listing is empty.
     */
    @Override
    public Optional<String> getTdeBackupKeyPath(Path tenantTdeKeyBackupPath, BackupStorageConnectInfo connectInfo) {
        tenantTdeKeyBackupPath = Paths.get(StringUtils.substringBefore(tenantTdeKeyBackupPath.toString(), "?"));
        List<String> fileList = backupFileManager.getFileListNoRecursivelyWithoutException(
            tenantTdeKeyBackupPath.toString(), connectInfo);

        Long suffix = null;
        for (String file : fileList) {
            // Matching is done on the text after the last "/", because the pattern is anchored to
            // a bare file name.
            String fileName = StringUtils.substringAfterLast(file, "/");
            Matcher matcher = TDE_ENCRYPTION_PATTEN.matcher(fileName);
            if (matcher.matches()) {
                String timeStr = matcher.group(1);
                suffix = suffix != null ? Math.max(Long.parseLong(timeStr), suffix) : Long.parseLong(timeStr);
            }
        }
        if (suffix != null) {
            // The key file path is rebuilt from the chosen suffix and formatted together with the
            // access details from the connect info.
            ObjectStorageAccessKeyModel model = new ObjectStorageAccessKeyModel(connectInfo);
            return Optional.of(
                BackupStorageConverter.formatTdeKeyBackupStorage(model, tenantTdeKeyBackupPath
                    .resolve(String.format("tde_encryption_%d", suffix))
                    .toString()));
        }
        return Optional.empty();
    }

    /**
     * Real recoverable items are computed from the untruncated items, so items that start before
     * the scope can still pair with a data backup. Only afterwards is the whole list truncated.
     */
    private void postAggregateClusterBackupInfo(ObClusterBackupInfo clusterBackupInfo, TimeScope timeScope) {
        // aggregate real recoverable time interval
        ObRecoverableInfoAggregation obRecoverableInfoAggregation = clusterBackupInfo.getObRecoverableInfoAggregation();
        ObRecoverableInfoAggregation obRecoverableInfoAggregationWithRealRecoverableTimeInterval =
            aggregateRealRecoverableInfo(obRecoverableInfoAggregation);

        // truncate section items
        ObRecoverableInfoAggregation obRecoverableInfoAggregationTruncated =
            truncateObRecoverableSectionItems(obRecoverableInfoAggregationWithRealRecoverableTimeInterval, timeScope);
        clusterBackupInfo.setObRecoverableInfoAggregation(obRecoverableInfoAggregationTruncated);
    }

    /**
     * Same two steps as the cluster version, applied to one tenant's aggregation.
     */
    private void postAggregateTenantBackupInfo(ObTenantBackupInfo tenantBackupInfo, TimeScope timeScope) {
        // aggregate real recoverable time interval
        ObRecoverableInfoAggregation obRecoverableInfoAggregation =
            tenantBackupInfo.getObRecoverableInfoAggregation();
        ObRecoverableInfoAggregation obRecoverableInfoAggregationWithRealRecoverableTimeInterval =
            aggregateRealRecoverableInfo(obRecoverableInfoAggregation);

        // truncate section items
        ObRecoverableInfoAggregation obRecoverableInfoAggregationTruncated =
            truncateObRecoverableSectionItems(obRecoverableInfoAggregationWithRealRecoverableTimeInterval, timeScope);
        tenantBackupInfo.setObRecoverableInfoAggregation(obRecoverableInfoAggregationTruncated);
    }

    /**
     * An invalid scope returns the input list itself. Otherwise the result holds the base needed
     * for restore into the window, followed by every version inside the scope. The base is the
     * newest version before the scope plus its full backup when that version is incremental.
     * Example: full set 1 and incremental set 1 before the window, and a full backup inside it,
     * give all three versions.
     */
    List<DataBackupVersionInfo> filterDataBackupByTimeScope(List<DataBackupVersionInfo> dataBackupVersionInfos,
        TimeScope timeScope) {
        if (!timeScope.isValid()) {
            return dataBackupVersionInfos;
        }
        List<DataBackupVersionInfo> result = new ArrayList<>();
        // Selects the newest version for which the scope's isAfter holds, that is, one lying
        // before the window.
        Optional<DataBackupVersionInfo> latestDataBackupOptional = dataBackupVersionInfos.stream()
            .filter(dataBackupVersionInfo -> timeScope.isAfter(dataBackupVersionInfo.getRecoverableScnInstant()))
            .max(Comparator.comparing(DataBackupVersionInfo::getRecoverableScnInstant));
        if (latestDataBackupOptional.isPresent()) {
            DataBackupVersionInfo latestDataBackup = latestDataBackupOptional.get();
            if (latestDataBackup.isFullDataBackup()) {
                result.add(latestDataBackup);
            } else if (latestDataBackup.isIncrementalDataBackup()) {
                // An incremental base is kept only together with a full backup of the same full
                // backup set that also lies before the scope. If there is no such full backup,
                // neither version is added.
                dataBackupVersionInfos.stream()
                    .filter(DataBackupVersionInfo::isFullDataBackup)
                    .filter(dataBackup -> Objects.equals(dataBackup.getFullBackupSetId(),
                        latestDataBackup.getFullBackupSetId()))
                    .filter(dataBackupVersionInfo -> timeScope.isAfter(dataBackupVersionInfo.getRecoverableScnInstant()))
                    .findAny().ifPresent(correspondingFullDataBackup -> {
                        result.add(correspondingFullDataBackup);
                        result.add(latestDataBackup);
                    });
            }
        }
        // In-scope versions are appended after the base versions in input order.
        dataBackupVersionInfos.stream()
            .filter(dataBackupVersionInfo -> dataBackupVersionInfo.isInScope(timeScope))
            .forEach(result::add);
        log.debug("filterDataBackupByTimeScope done, timeScope={}, before filtered={}, after filtered={}", timeScope,
            dataBackupVersionInfos, result);
        return result;
    }

    /**
     * The log filter scope is expanded to the left up to the earliest retained data backup, so
     * logs linking that base to the window survive. With no data backups the scope is unchanged.
     * Instants are converted in the system default zone.
     */
    private LogBackupVersionListInfo filterLogBackupByTimeScope(LogBackupVersionListInfo logBackupVersionListInfo,
        TimeScope timeScope, List<DataBackupVersionInfo> dataBackupVersionInfoList) {
        log.debug("timeScope={}, ZoneId.systemDefault()={}", timeScope, ZoneId.systemDefault());
        Optional<OffsetDateTime> earliestDataBackupTime = dataBackupVersionInfoList.stream()
            .map(DataBackupVersionInfo::getRecoverableScnInstant).min(Instant::compareTo).map(instant -> OffsetDateTime
                .ofInstant(instant, ZoneId.systemDefault()));
        TimeScope logBackupFilterScope =
            (TimeScope) earliestDataBackupTime.map(timeScope::leftExpandTo).orElse(timeScope);
        LogBackupVersionListInfo logBackupVersionListInfoAfterFiltered =
            logBackupVersionListInfo.filterByTimeScope(logBackupFilterScope);
        return logBackupVersionListInfoAfterFiltered;
    }

    /**
     * Builds one section item per data version plus the merged log sections. Month scopes group
     * the data items by the ISO date of their freeze time; year scopes roll those items up into
     * per-month statistics. Any other scope, including null, keeps the flat item list in the
     * seven-days aggregation.
     */
    public ObTenantBackupInfo aggregateTenantBackupInfo(OcpBackupObject ocpBackupObject,
        ObQueryTimeScopeType obQueryTimeScopeType, List<DataBackupVersionInfo> dataBackupVersionInfos,
        LogBackupVersionListInfo logBackupVersionListInfo) {

        List<ObRecoverableSectionItem> obRecoverableSectionItems = new LinkedList<>();
        dataBackupVersionInfos
            .forEach(info -> obRecoverableSectionItems.add(new ObRecoverableSectionItem(info)));
        obRecoverableSectionItems.addAll(aggregationLogBackupRecoverableSection(logBackupVersionListInfo));
        ObRecoverableInfoAggregation obRecoverableInfoAggregation;
        if (obQueryTimeScopeType != null && (obQueryTimeScopeType.isMonths() || obQueryTimeScopeType.isYears())) {
            Map<String, List<ObRecoverableSectionItem>> dayFormatAndRecoverableItems = new HashMap<>();
            obRecoverableSectionItems.forEach(item -> {
                // Only data backup items enter the day map; log section items are not part of the
                // month or year views built here.
                if (item.getObRecoverableSectionItemType().isDataBackup()) {
                    // The key is LocalDate.toString(), that is "yyyy-MM-dd" in the freeze time's
                    // own offset, so two backups on the same local day share a list.
                    String dateFormatStr =
                        item.getDataBackupRecoverableInfo().getFreezeTime().toLocalDate().toString();
                    if (dayFormatAndRecoverableItems.containsKey(dateFormatStr)) {
                        dayFormatAndRecoverableItems.get(dateFormatStr).add(item);
                    } else {
                        List<ObRecoverableSectionItem> backupVersions = new LinkedList<>();
                        backupVersions.add(item);
                        dayFormatAndRecoverableItems.put(dateFormatStr, backupVersions);

                    }
                }
            });
            log.debug("obQueryTimeScopeType={}, obRecoverableSectionItems={}", obQueryTimeScopeType,
                obRecoverableSectionItems);
            if (obQueryTimeScopeType.isMonths()) {
                obRecoverableInfoAggregation = ObRecoverableInfoAggregation.builder()
                    .obQueryTimeScopeType(obQueryTimeScopeType)
                    .latestMonthsAggregation(new LatestMonthsAggregation(dayFormatAndRecoverableItems))
                    .build();
            } else {
                // Keys are YearMonth.toString(), that is "yyyy-MM". A month's first data item
                // creates its statistics with a count of 1, and later items increment that count.
                Map<String, MonthsRecoverableStatics> monthFormatAndRecoverableStatics = new HashMap<>();
                dayFormatAndRecoverableItems.forEach((date, items) -> items.forEach(item -> {
                    if (item.getObRecoverableSectionItemType().isDataBackup()) {
                        OffsetDateTime freezeTime = item.getDataBackupRecoverableInfo().getFreezeTime();
                        YearMonth yearMonth = YearMonth.of(freezeTime.getYear(), freezeTime.getMonth());
                        if (monthFormatAndRecoverableStatics.containsKey(yearMonth.toString())) {
                            monthFormatAndRecoverableStatics
                                .get(yearMonth.toString()).incDataBackupNum();
                        } else {
                            monthFormatAndRecoverableStatics.put(yearMonth.toString(), MonthsRecoverableStatics.builder()
                                .dataBackupVersionNums(1L).build());
                        }
                    } else {
                        Long seconds = item.getLogRecoverableTimeInterval().getEndTime().toEpochSecond()
                            - item.getLogRecoverableTimeInterval().getStartTime().toEpochSecond();
                        YearMonth yearMonth = YearMonth.of(item.getLogRecoverableTimeInterval().getStartTime().getYear(),
                            item.getLogRecoverableTimeInterval().getStartTime().getMonth());
                        if (monthFormatAndRecoverableStatics.containsKey(yearMonth.toString())) {
                            monthFormatAndRecoverableStatics
                                .get(yearMonth.toString()).incLogBackupTotalDuration(seconds);
                        } else {
                            monthFormatAndRecoverableStatics.put(yearMonth.toString(), MonthsRecoverableStatics.builder()
                                .logBackupTotalDuration(seconds).build());
                        }
                    }
                }));
                log.debug("obQueryTimeScopeType={}, dayFormatAndRecoverableItems={}", obQueryTimeScopeType,
                    dayFormatAndRecoverableItems);
                obRecoverableInfoAggregation = ObRecoverableInfoAggregation.builder()
                    .obQueryTimeScopeType(obQueryTimeScopeType)
                    .latestYearsAggregation(new LatestYearsAggregation(monthFormatAndRecoverableStatics))
                    .build();
            }

        } else {
            obRecoverableInfoAggregation = ObRecoverableInfoAggregation.builder()
                .obQueryTimeScopeType(obQueryTimeScopeType)
                .latestSevenDaysAggregation(new LatestSevenDaysAggregation(obRecoverableSectionItems))
                .build();
        }
        ObTenantBackupInfo tenantBackupInfo = new ObTenantBackupInfo(ocpBackupObject);
        tenantBackupInfo.setObRecoverableInfoAggregation(obRecoverableInfoAggregation);
        return tenantBackupInfo;
    }

    /**
     * Merges tenant aggregations into one cluster aggregation of the same scope type. For seven
     * days, the cluster data items come first and each tenant's log items are merged in. For
     * months and years, the cluster data versions are added together with the first tenant only,
     * so an empty tenant list yields empty maps.
     */
    public ObRecoverableInfoAggregation aggregationObClusterBackupInfo(ObQueryTimeScopeType obQueryTimeScopeType,
        List<DataBackupVersionInfo> clusterDataVersionInfo, List<ObTenantBackupInfo> obTenantBackupInfoList) {
        List<ObRecoverableSectionItem> latestSevenDaysRecoverableItems = new LinkedList<>();
        Map<String, List<ObRecoverableSectionItem>> dayFormatAndRecoverableItems = new HashMap<>();
        Map<String, MonthsRecoverableStatics> monthFormatAndRecoverableStatics = new HashMap<>();

        clusterDataVersionInfo
            .forEach(info -> latestSevenDaysRecoverableItems.add(new ObRecoverableSectionItem(info)));

        obTenantBackupInfoList.forEach(info -> {
            if (obQueryTimeScopeType.isMonths()) {
                aggregationDayIntoClusterInfo(dayFormatAndRecoverableItems,
                    info == obTenantBackupInfoList.get(0) ? clusterDataVersionInfo
                        : Collections.<DataBackupVersionInfo>emptyList(),
                    info.getObRecoverableInfoAggregation().getLatestMonthsAggregation());
            } else if (obQueryTimeScopeType.isYears()) {

                aggregationMonthIntoClusterInfo(monthFormatAndRecoverableStatics,
                    info == obTenantBackupInfoList.get(0) ? clusterDataVersionInfo
                        : Collections.<DataBackupVersionInfo>emptyList(),
                    info.getObRecoverableInfoAggregation().getLatestYearsAggregation());
            } else {
                // Only log items of each tenant are merged; tenant data items never enter the
                // cluster list.
                aggregationItemsIntoClusterInfo(latestSevenDaysRecoverableItems, info.getObRecoverableInfoAggregation()
                    .getLatestSevenDaysAggregation().getObRecoverableSectionItems());
            }
        });
        if (obQueryTimeScopeType.isMonths()) {
            return ObRecoverableInfoAggregation.builder()
                .obQueryTimeScopeType(obQueryTimeScopeType)
                .latestMonthsAggregation(new LatestMonthsAggregation(dayFormatAndRecoverableItems))
                .build();
        } else if (obQueryTimeScopeType.isYears()) {
            return ObRecoverableInfoAggregation.builder()
                .obQueryTimeScopeType(obQueryTimeScopeType)
                .latestYearsAggregation(new LatestYearsAggregation(monthFormatAndRecoverableStatics)).build();
        } else {
            return ObRecoverableInfoAggregation.builder()
                .obQueryTimeScopeType(obQueryTimeScopeType)
                .latestSevenDaysAggregation(new LatestSevenDaysAggregation(latestSevenDaysRecoverableItems))
                .build();
        }
    }

    /**
     * Returns null for null input and the input unchanged for an invalid scope. Only the
     * seven-days item list is truncated; month and year aggregations pass through as they are.
     */
    ObRecoverableInfoAggregation truncateObRecoverableSectionItems(
        ObRecoverableInfoAggregation obRecoverableInfoAggregation, TimeScope timeScope) {
        if (obRecoverableInfoAggregation == null) {
            return null;
        }
        if (!timeScope.isValid()) {
            return obRecoverableInfoAggregation;
        }
        LatestSevenDaysAggregation aggregation = obRecoverableInfoAggregation.getLatestSevenDaysAggregation();
        if (aggregation != null) {
            List<ObRecoverableSectionItem> items = aggregation.getObRecoverableSectionItems();
            if (items != null) {
                // Each item is cut to the scope, and items whose truncate result is empty, meaning
                // nothing of them lies within the scope, are dropped.
                List<ObRecoverableSectionItem> resultItems = items.stream()
                    .map(item -> item.truncate(timeScope))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
                return ObRecoverableInfoAggregation.builder()
                    .obQueryTimeScopeType(obRecoverableInfoAggregation.getObQueryTimeScopeType())
                    .latestSevenDaysAggregation(new LatestSevenDaysAggregation(resultItems))
                    .build();
            }
        }
        return obRecoverableInfoAggregation;
    }

    /**
     * Aggregate the real recoverable time interval of the given obRecoverableInfoAggregation and update
     * obRecoverableInfoAggregation.latestSevenDaysAggregation.obRecoverableSectionItems
     *
     * @param obRecoverableInfoAggregation the original obRecoverableInfoAggregation without real recoverable time
     *     interval items.
     * @return the obRecoverableInfoAggregation with the real recoverable time interval items added.
     */
    public ObRecoverableInfoAggregation aggregateRealRecoverableInfo(
        ObRecoverableInfoAggregation obRecoverableInfoAggregation) {
        // A null aggregation passes through as null, so callers can chain this with truncation
        // without extra checks.
        if (obRecoverableInfoAggregation == null) {
            return null;
        }
        // Month and year aggregations have no item list, so they are returned unchanged.
        if (obRecoverableInfoAggregation.getLatestSevenDaysAggregation() == null) {
            return obRecoverableInfoAggregation;
        }
        List<ObRecoverableSectionItem> items = obRecoverableInfoAggregation.getLatestSevenDaysAggregation()
            .getObRecoverableSectionItems();
        // Logical and physical items are paired separately, so a logical log interval never
        // combines with a physical data backup. A mode with no items yields null from the map,
        // which the calculation turns into an empty list.
        Map<BackupMode, List<ObRecoverableSectionItem>> itemsMap = items.stream()
            .collect(Collectors.groupingBy(ObRecoverableSectionItem::getBackupMode));
        List<ObRecoverableSectionItem> logicalBackupItems = itemsMap.get(BackupMode.LOGICAL_BACKUP);
        List<ObRecoverableSectionItem> physicalBackupItems = itemsMap.get(BackupMode.PHYSICAL_BACKUP);
        log.debug("logicalBackupItems = {}", logicalBackupItems);
        log.debug("physicalBackupItems = {}", physicalBackupItems);
        List<ObRecoverableSectionItem> recoverableItems =
            org.apache.commons.collections4.ListUtils.union(calculateRealRecoverableInfo(logicalBackupItems),
                calculateRealRecoverableInfo(physicalBackupItems));
        log.debug("recoverableItems = {}", recoverableItems);
        // The result keeps every original item first and appends the computed recoverable items
        // after them.
        List<ObRecoverableSectionItem> resultItems = org.apache.commons.collections4.ListUtils.union(items,
            recoverableItems);
        return ObRecoverableInfoAggregation.builder()
            .obQueryTimeScopeType(obRecoverableInfoAggregation.getObQueryTimeScopeType())
            .latestSevenDaysAggregation(new LatestSevenDaysAggregation(resultItems))
            .build();
    }

    /**
     * Splits items into log and data kinds, sorts logs by start time and data by recoverable time,
     * and drops physical incremental backups whose full backup set has not appeared earlier. For
     * example, full set 7, then incremental set 7, then incremental set 9 keep only the first two.
     * Without log items, each tenant-level full backup becomes a recoverable item by itself.
     */
    List<ObRecoverableSectionItem> calculateRealRecoverableInfo(List<ObRecoverableSectionItem> items) {
        if (CollectionUtils.isEmpty(items)) {
            return Collections.emptyList();
        }
        List<ObRecoverableSectionItem> logBackupItems =
            items.stream().filter(item -> item.getObRecoverableSectionItemType().isLogBackup()).collect(Collectors.toList());
        List<ObRecoverableSectionItem> dataBackupItems = items.stream()
            .filter(item -> item.getObRecoverableSectionItemType().isDataBackup())
            .collect(Collectors.toList());
        logBackupItems.sort(Comparator.comparing(item -> item.getLogRecoverableTimeInterval().getStartTime()));
        dataBackupItems.sort(
            Comparator.comparing(item -> item.getDataBackupRecoverableInfo().getRecoverableTime()));
        // The physical filter depends on the sort above, because a full backup must be seen before
        // the incremental backups that use it.
        ArrayList<ObRecoverableSectionItem> validDataBackupItems = new ArrayList<>();
        Set<Long> seenFullBackupSetIds = new HashSet<>();

        for (ObRecoverableSectionItem item : dataBackupItems) {
            // For logical backup, no filter since it does not have full/incremental type.
            if (item.getBackupMode() == BackupMode.LOGICAL_BACKUP) {
                validDataBackupItems.add(item);
                continue;
            }

            // For physical backup, only add incremental backup if its full backup is present in the result list
            // since items are ordered by recoverable time, so we can track the full backup id and incremental backup.
            Long fullBackupSetId = item.getDataBackupRecoverableInfo().getFullBackupSetId();
            if (item.getObRecoverableSectionItemType() == ObRecoverableSectionItemType.FULL_DATA_BACKUP) {
                seenFullBackupSetIds.add(fullBackupSetId);
                validDataBackupItems.add(item);
            } else if (item.getObRecoverableSectionItemType() == ObRecoverableSectionItemType.INCREMENTAL_DATA_BACKUP
                && seenFullBackupSetIds.contains(fullBackupSetId)) {
                validDataBackupItems.add(item);
            }
        }
        log.debug("logBackupItems = {}", logBackupItems);
        log.debug("validDataBackupItems = {}", validDataBackupItems);
        List<ObRecoverableSectionItem> resultItems = new ArrayList<>();
        // With log intervals present, pairing decides everything and unpaired data backups add
        // nothing. Without any logs, only tenant-dimension full backups count, since they can be
        // restored without logs.
        if (CollectionUtils.isNotEmpty(logBackupItems)) {
            buildResultItems(logBackupItems, validDataBackupItems, resultItems);
        } else if (CollectionUtils.isNotEmpty(validDataBackupItems)) {
            for (ObRecoverableSectionItem dataBackupItem : validDataBackupItems) {
                if (BackupDimension.TENANT == dataBackupItem.getBackupDimension() && ObRecoverableSectionItemType.FULL_DATA_BACKUP == dataBackupItem.getObRecoverableSectionItemType()) {
                    ObRecoverableSectionItem newItem = ObRecoverableSectionItem.newRecoverableItem(dataBackupItem);
                    resultItems.add(newItem);
                }
            }
        }
        log.debug("resultItems = {}", resultItems);
        return resultItems;
    }

    /**
     * Two-pointer walk over logs sorted by start and data sorted by time. Each log interval yields
     * at most one item, and each data backup is used at most once. Example: logs [1,5] and [6,10]
     * with data at 0, 3 and 8: data 0 is skipped, giving pairs ([1,5],3) and ([6,10],8). A log
     * [1,10] with data 3 and 8 pairs only with 3.
     */
    private void buildResultItems(List<ObRecoverableSectionItem> logBackupItems,
        List<ObRecoverableSectionItem> validDataBackupItems, List<ObRecoverableSectionItem> resultItems) {
        int i = 0;
        for (ObRecoverableSectionItem logBackupItem : logBackupItems) {
            // If the current data backup lies after this log interval, no later data backup can
            // fall inside it, so the log is skipped without moving the pointer.
            if (i < validDataBackupItems.size()
                && logBackupBeforeDataBackup(logBackupItem, validDataBackupItems.get(i))) {
                continue;
            }
            // Data backups that lie before the interval can only pair with earlier logs, so the
            // pointer moves past them.
            while (i < validDataBackupItems.size()
                && logBackupAfterDataBackup(logBackupItem, validDataBackupItems.get(i))) {
                i++;
            }
            if (i < validDataBackupItems.size()
                && logBackupIncludesDataBackup(logBackupItem, validDataBackupItems.get(i))) {
                ObRecoverableSectionItem newItem =
                    ObRecoverableSectionItem.newRecoverableItem(logBackupItem, validDataBackupItems.get(i));
                resultItems.add(newItem);
                i++;
            }
        }
    }

    /**
     * Both items are checked for their expected kind before their time fields are read, as in the
     * two comparisons below.
     */
    private boolean logBackupIncludesDataBackup(ObRecoverableSectionItem logBackupItem,
        ObRecoverableSectionItem dataBackupItem) {
        logBackupItem.validateLogBackupItem();
        dataBackupItem.validateDataBackupItem();
        return logBackupItem.getLogRecoverableTimeInterval()
            .includes(dataBackupItem.getDataBackupRecoverableInfo().getRecoverableTime());
    }

    private boolean logBackupBeforeDataBackup(ObRecoverableSectionItem logBackupItem,
        ObRecoverableSectionItem dataBackupItem) {
        logBackupItem.validateLogBackupItem();
        dataBackupItem.validateDataBackupItem();
        return logBackupItem.getLogRecoverableTimeInterval()
            .isBefore(dataBackupItem.getDataBackupRecoverableInfo().getRecoverableTime());
    }

    private boolean logBackupAfterDataBackup(ObRecoverableSectionItem logBackupItem,
        ObRecoverableSectionItem dataBackupItem) {
        logBackupItem.validateLogBackupItem();
        dataBackupItem.validateDataBackupItem();
        return logBackupItem.getLogRecoverableTimeInterval()
            .isAfter(dataBackupItem.getDataBackupRecoverableInfo().getRecoverableTime());
    }

    /**
     * Merges copies of the tenant items, so the tenant's own aggregation is not changed by
     * mergeWith. Each tenant log item is appended when the cluster list has no log items
     * (including when it is empty). Otherwise it is merged into every intersecting cluster log
     * item, or appended when none intersect. One tenant item can extend several cluster items,
     * which stay separate.
     */
    public void aggregationItemsIntoClusterInfo(List<ObRecoverableSectionItem> clusterBackupInfoList,
        List<ObRecoverableSectionItem> tenantBackupInfo) {
        List<ObRecoverableSectionItem> tenantBackupInfoCopy =
            tenantBackupInfo.stream().map(ObRecoverableSectionItem::copy).collect(Collectors.toList());
        tenantBackupInfoCopy.forEach(item -> {
            if (!item.getObRecoverableSectionItemType().isLogBackup()) {
                return;
            }
            if (clusterBackupInfoList.stream()
                .allMatch(backupInfoItem -> backupInfoItem.getObRecoverableSectionItemType().isDataBackup())) {
                clusterBackupInfoList.add(item);
                return;
            }
            boolean isIntersection = false;
            for (ObRecoverableSectionItem logMaxSectionItem : clusterBackupInfoList) {
                if (logMaxSectionItem.getObRecoverableSectionItemType().isDataBackup()) {
                    continue;
                }
                if (logMaxSectionItem.intersectionWith(item)) {
                    logMaxSectionItem.mergeWith(item);
                    isIntersection = true;
                }
            }
            if (!isIntersection) {
                clusterBackupInfoList.add(item);
            }
        });
    }

    /**
     * Adds each cluster data version to its freeze-time day. Then, for each tenant day, the
     * tenant's items are merged into a fresh list and appended to that day. Because the merge
     * keeps only log items, tenant data items for the day are not carried over.
     */
    public void aggregationDayIntoClusterInfo(Map<String, List<ObRecoverableSectionItem>> clusterDaysBackupInfo,
        List<DataBackupVersionInfo> clusterDataVersionInfo, LatestMonthsAggregation tenantDaysBackupInfo) {

        clusterDataVersionInfo.forEach(info -> {
            ObRecoverableSectionItem item = new ObRecoverableSectionItem(info);
            String day = item.getDataBackupRecoverableInfo().getFreezeTime().toLocalDate().toString();
            if (clusterDaysBackupInfo.containsKey(day)) {
                clusterDaysBackupInfo.get(day).add(item);
            } else {
                List<ObRecoverableSectionItem> clusterItems = new LinkedList<>();
                clusterItems.add(item);
                clusterDaysBackupInfo.put(day, clusterItems);
            }
        });

        tenantDaysBackupInfo.getDayFormatAndRecoverableItems()
            .forEach((day, items) -> {
                List<ObRecoverableSectionItem> logMaxSectionItems = new LinkedList<>();
                aggregationItemsIntoClusterInfo(logMaxSectionItems, items);
                if (clusterDaysBackupInfo.containsKey(day)) {
                    clusterDaysBackupInfo.get(day).addAll(logMaxSectionItems);
                } else {
                    List<ObRecoverableSectionItem> clusterItems = new LinkedList<>();
                    clusterItems.addAll(logMaxSectionItems);
                    clusterDaysBackupInfo.put(day, clusterItems);
                }
            });
    }

    /**
     * A month already present gains only the tenant's log duration; its data count is not
     * increased. A month seen for the first time copies both the count and the duration. Each
     * cluster data version then adds one to the count of the month keyed by the start time of its
     * item's log recoverable interval.
     */
    public void aggregationMonthIntoClusterInfo(Map<String, MonthsRecoverableStatics> clusterMonthsBackupInfo,
        List<DataBackupVersionInfo> clusterDataVersionInfo, LatestYearsAggregation tenantMonthsBackupInfo) {
        tenantMonthsBackupInfo.getMonthFormatAndRecoverableStatics()
            .forEach((month, monthStatics) -> {
                if (clusterMonthsBackupInfo.containsKey(month)) {
                    clusterMonthsBackupInfo
                        .get(month).incLogBackupTotalDuration(monthStatics.getLogBackupTotalDuration());
                } else {
                    clusterMonthsBackupInfo.put(month, MonthsRecoverableStatics.builder()
                        .dataBackupVersionNums(monthStatics.getDataBackupVersionNums())
                        .logBackupTotalDuration(monthStatics.getLogBackupTotalDuration()).build());
                }
            });

        clusterDataVersionInfo.forEach(info -> {
            ObRecoverableSectionItem item = new ObRecoverableSectionItem(info);
            YearMonth yearMonth =
                YearMonth.of(item.getLogRecoverableTimeInterval().getStartTime().getYear(),
                    item.getLogRecoverableTimeInterval().getStartTime().getMonth());
            if (clusterMonthsBackupInfo.containsKey(yearMonth.toString())) {
                clusterMonthsBackupInfo.get(yearMonth.toString()).incDataBackupNum();
            } else {
                clusterMonthsBackupInfo
                    .put(yearMonth.toString(), MonthsRecoverableStatics.builder().dataBackupVersionNums(1L).build());
            }
        });
    }

    /**
     * Merges log intervals in the order given by values(). An interval overlapping no existing
     * item becomes a new item; otherwise it is merged into every item it intersects. Those items
     * are not merged with each other, so [1,3] and [5,7] followed by [2,6] stay two items that are
     * each extended.
     */
    public List<ObRecoverableSectionItem> aggregationLogBackupRecoverableSection(
        LogBackupVersionListInfo logBackupVersionListInfo) {
        List<ObRecoverableSectionItem> obRecoverableSectionItemList = new ArrayList<>();

        logBackupVersionListInfo.values().forEach(logBackupTimeInterval -> {
            List<ObRecoverableSectionItem> intersectionList = obRecoverableSectionItemList.stream()
                .filter(obRecoverableSectionItem -> obRecoverableSectionItem.intersectionWith(logBackupTimeInterval))
                .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(intersectionList)) {
                obRecoverableSectionItemList
                    .add(new ObRecoverableSectionItem(logBackupTimeInterval));
                return;
            }

            intersectionList.forEach(obRecoverableSectionItem -> obRecoverableSectionItem
                .mergeWith(logBackupTimeInterval));
        });

        return obRecoverableSectionItemList;
    }

}
