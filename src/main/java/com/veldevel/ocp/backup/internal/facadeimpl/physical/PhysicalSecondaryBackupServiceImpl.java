package com.veldevel.ocp.backup.internal.facadeimpl.physical;

import com.veldevel.backup.core.obsdk.enums.TimeUnit;
import com.veldevel.backup.core.obsdk.operator.MysqlPhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.option.ObBackupBackupDestOption;
import com.veldevel.backup.core.obsdk.option.ObBackupDestOption;
import com.veldevel.backup.core.obsdk.option.RecoveryWindowOption;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupPeriod;
import com.veldevel.ocp.backup.enums.PhysicalBackupAbility;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.obsdk.factory.LoginUserBackupObOperatorFactory;
import com.veldevel.ocp.backup.internal.operation.secondary.SecondaryBackupObOpsService;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.backup.internal.utils.BackupAbilityUtils;
import com.veldevel.ocp.backup.internal.utils.BackupAggregationUtils;
import com.veldevel.ocp.backup.internal.utils.ObBackupChecker;
import com.veldevel.ocp.backup.internal.utils.SecondaryBackupUtil;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStorageParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.SecondaryBackupCleanScheduleParam;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PhysicalSecondaryBackupServiceImpl implements PhysicalSecondaryBackupService {

    /**
     * Every task listing, the log-backup stop, the destination clear and the option changes go
     * through this service.
     */
    @Autowired
    private SecondaryBackupObOpsService secondaryBackupObOpsService;
    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;
    @Autowired
    private ObBackupChecker obBackupChecker;
    @Autowired
    private BackupAbilityUtils backupAbilityUtils;
    @Autowired
    private BackupAggregationUtils backupAggregationUtils;
    /**
     * On 4.x clusters, clean-up is registered and removed here as scheduled task definitions.
     */
    @Autowired
    private BackupOcpTaskManager backupOcpTaskManager;
    @Autowired
    private SecondaryBackupUtil secondaryBackupUtil;
    @Autowired
    private LoginUserBackupObOperatorFactory loginUserBackupObOperatorFactory;

    @Override
    public Long secondaryBackupNow(Long obClusterId, Long dataBackupTaskId,
            ObBackupStorageParam obBackupStorageParam) {
        throw new NotImplementedException();
    }

    /**
     * Builds the cluster list for unscoped listings from getClusterOverviewListWithAuth. It keeps
     * clusters that match the name filter and report the SECONDARY_BACKUP ability, and wraps each
     * as an ObBackupObject holding only the cluster id.
     */
    private List<ObBackupObject> listPhysicalSecondaryClusterObjectCanBeAccessed(String clusterNameLike) {
        List<ObBackupObject> obBackupObjects = this.backupOcpMetaDaoManager.getClusterOverviewListWithAuth()
                .stream()
                .filter(cluster -> {
                    // A null or empty filter keeps every cluster. Otherwise the match is a
                    // case-insensitive substring, e.g. "prod" keeps "PROD-east".
                    if (StringUtils.isNotEmpty(clusterNameLike)) {
                        return StringUtils.containsIgnoreCase(cluster.getName(), clusterNameLike);
                    }
                    return true;
                })
                .filter(cluster -> this.backupAbilityUtils.isSupportAbility(
                        cluster.getId(), PhysicalBackupAbility.SECONDARY_BACKUP))
                .map(cluster -> new ObBackupObject(cluster.getId()))
                .collect(Collectors.toList());
        return obBackupObjects;
    }

    @Override
    public DataSecondaryBackupTask getDataSecondaryBackupTaskByTaskId(Long taskId) {
        return null;
    }

    @Override
    public Page<DataSecondaryBackupTask> listDataSecondaryBackupTasks(
            QueryDataSecondaryBackupTaskParam queryParam) {
        // A named backup object means a single-cluster query; without one, the query fans out over
        // every accessible cluster.
        if (ObjectUtils.isNotEmpty(queryParam.getObBackupObject())) {
            ObClusterEntity cluster = this.backupOcpMetaDaoManager.getClusterByClusterId(
                    queryParam.getObBackupObject().getClusterId());
            if (ObVersion.compareShortVersion(cluster.getObVersion(), "4.0.0.0") < 0) {
                this.obBackupChecker.checkClusterAccessible(queryParam.getObBackupObject());
            }
            Page<DataSecondaryBackupTask> taskPaged = secondaryBackupObOpsService.listClusterDataSecondaryBackupTasks(
                    queryParam);
            // The page content is copied into a mutable list and paged again with the caller's
            // pageable. It keeps the query's reported total rather than the content size.
            return backupAggregationUtils.aggregationTasks(new ArrayList<>(taskPaged.getContent()),
                    queryParam.getPageable(), taskPaged.getTotalElements());
        }
        List<ObBackupObject> obBackupObjects = listPhysicalSecondaryClusterObjectCanBeAccessed(
                queryParam.getClusterNameLike());
        int total = 0;
        List<DataSecondaryBackupTask> taskList = new LinkedList<>();
        for (ObBackupObject obBackupObject : obBackupObjects) {
            // Each cluster gets a copy of the query, so setting the object and pageable below
            // leaves queryParam unchanged for the final paging.
            QueryDataSecondaryBackupTaskParam splitParam = new QueryDataSecondaryBackupTaskParam(queryParam);
            splitParam.setObBackupObject(obBackupObject);
            // Each per-cluster query uses a pageable that aggregationMultiplePages derives from
            // the caller's, because the real page is cut only after all clusters are merged.
            splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
            // A failing cluster is logged and skipped, so the merged list is partial and its tasks
            // are also missing from total.
            try {
                Page<DataSecondaryBackupTask> taskPaged =
                        secondaryBackupObOpsService.listClusterDataSecondaryBackupTasks(splitParam);
                taskList.addAll(taskPaged.getContent());
                // total adds up each cluster's reported total, not the number of rows fetched.
                total += taskPaged.getTotalElements();
            } catch (Exception e) {
                log.warn("listDataSecondaryBackupTasks failed, obBackupObject is " + obBackupObject, e);
            }
        }
        // Tasks from all clusters are paged together once with the original pageable.
        return backupAggregationUtils.aggregationTasks(taskList, queryParam.getPageable(), total);
    }

    @Override
    public Page<LogSecondaryBackupTask> listLogSecondaryBackupTasks(
            QueryLogSecondaryBackupTaskParam queryParam) {
        if (ObjectUtils.isNotEmpty(queryParam.getObBackupObject())) {
            ObClusterEntity cluster = this.backupOcpMetaDaoManager.getClusterByClusterId(
                    queryParam.getObBackupObject().getClusterId());
            if (ObVersion.compareShortVersion(cluster.getObVersion(), "4.0.0.0") < 0) {
                this.obBackupChecker.checkClusterAccessible(queryParam.getObBackupObject());
                List<LogSecondaryBackupTask> obTasks =
                        this.secondaryBackupObOpsService.listClusterLogSecondaryBackupTasks(queryParam);
                return backupAggregationUtils.aggregationTasks(obTasks, queryParam.getPageable(), obTasks.size());
            }
            List<LogSecondaryBackupTask> taskList;
            // On 4.x, the object's backup dimension decides between tenant-level and cluster-level
            // listing.
            if (queryParam.getObBackupObject().getBackupDimension().isTenantDimension()) {
                taskList = this.secondaryBackupObOpsService.listTenantLogSecondaryBackupTask(queryParam);
            } else {
                taskList = this.secondaryBackupObOpsService.listClusterLogSecondaryBackupTasks(queryParam);
            }
            // Log listings come back as whole lists, so the total is the list size, e.g. 7 tasks
            // gives a total of 7.
            return backupAggregationUtils.aggregationTasks(taskList, queryParam.getPageable(), taskList.size());
        }
        List<ObBackupObject> obBackupObjects = listPhysicalSecondaryClusterObjectCanBeAccessed(
                queryParam.getClusterNameLike());
        int total = 0;
        List<LogSecondaryBackupTask> taskList = new LinkedList<>();
        // In the fan-out, every cluster is listed at cluster level; the tenant-level listing is
        // reached only through a single 4.x object.
        for (ObBackupObject obBackupObject : obBackupObjects) {
            QueryLogSecondaryBackupTaskParam splitParam = new QueryLogSecondaryBackupTaskParam(queryParam);
            splitParam.setObBackupObject(obBackupObject);
            splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
            try {
                List<LogSecondaryBackupTask> oneClusterTasks =
                        this.secondaryBackupObOpsService.listClusterLogSecondaryBackupTasks(splitParam);
                taskList.addAll(oneClusterTasks);
                // One failing cluster (see the catch below) adds nothing here, so total counts
                // only clusters that answered.
                total += oneClusterTasks.size();
            } catch (Exception e) {
                log.warn("listLogSecondaryBackupTasks failed, obBackupObject is " + obBackupObject, e);
            }
        }
        return backupAggregationUtils.aggregationTasks(taskList, queryParam.getPageable(), total);
    }

    @Override
    public void stopLogSecondaryBackup(Long clusterId, LogSecondaryBackupPeriod logSecondaryBackupMode) {
        secondaryBackupObOpsService.stopClusterLogSecondaryBackup(clusterId, logSecondaryBackupMode);
    }

    @Override
    public void startLogSecondaryBackup(Long clusterId) {
        throw new NotImplementedException();
    }

    @Override
    public void clearSecondaryBackupDestination(Long clusterId) {
        secondaryBackupObOpsService.clearSecondaryBackupDestination(clusterId);
    }

    /**
     * Builds one option from a recovery window in days and the auto-delete flag, and applies it to
     * the cluster. Start and stop below use this as the clean-up switch for clusters before
     * 4.0.0.0.
     */
    @Override
    public void setSecondaryBackupCleanParameter(Long obClusterId, boolean autoBackupClean, Long recoveryWindow) {
        ObBackupBackupDestOption option = ObBackupBackupDestOption.builder()
                .recoveryWindow(RecoveryWindowOption.from(recoveryWindow, TimeUnit.DAY))
                .autoDeleteObsoleteBackup(autoBackupClean)
                .build();
        secondaryBackupObOpsService.setBackupBackupOption(obClusterId, option);
    }

    @Override
    public void stopSecondaryBackupCleanNoException(OcpBackupObject ocpBackupObject) {
        // Only the exception message is logged, without the stack trace, and the caller goes on as
        // though the stop had succeeded.
        try {
            this.stopSecondaryBackupClean(ocpBackupObject);
        } catch (Exception e) {
            log.warn("set secondary backup clean parameter failed! errorMsg={}", e.getMessage());
        }
    }

    @Override
    public void stopSecondaryBackupClean(
            OcpBackupObject ocpBackupObject) throws Exception {
        Long clusterId = ocpBackupObject.getClusterId();
        // On 4.x, clean-up exists as per-tenant scheduled task definitions. For each target
        // tenant, the definition built from the CleanPhysicalSecondaryBackupForOb4xTemplateFactory
        // template is removed.
        if (ObVersion.compareShortVersion(
                ocpBackupObject.getObVersion(), "4.0.0.0") >= 0) {
            secondaryBackupUtil.getTargetSecondaryBackupTenant(ocpBackupObject)
                    .forEach(tenant -> backupOcpTaskManager.removeExistTaskDefinition(
                            ocpBackupObject.getClusterName(),
                            clusterId,
                            tenant.getObTenantId(),
                            "CleanPhysicalSecondaryBackupForOb4xTemplateFactory"
                    ));
        } else {
            setSecondaryBackupCleanParameter(clusterId, false, null);
        }
    }

    @Override
    public void startSecondaryBackupClean(
            OcpBackupObject ocpBackupObject,
            Long recoveryWindow,
            ObBackupStorageBaseInfo backupStorage,
            ObBackupStorageBaseInfo secondaryBackupStorage) {
        // Mirrors stop. On 4.x, it submits a scheduled clean task that carries both storages and
        // uses recoveryWindow as the retention days; earlier versions switch on auto deletion with
        // that window.
        if (ObVersion.compareShortVersion(
                ocpBackupObject.getObVersion(), "4.0.0.0") >= 0) {
            SecondaryBackupCleanScheduleParam scheduleParam = SecondaryBackupCleanScheduleParam
                    .builder()
                    .ocpBackupObject(ocpBackupObject)
                    .storageBaseInfo(backupStorage)
                    .secondaryStorageBaseInfo(secondaryBackupStorage)
                    .backupDataRetentionDays(recoveryWindow)
                    .build();
            this.backupOcpTaskManager.submitCleanSecondaryBackupScheduleTaskForOb4x(scheduleParam);
        } else {
            this.setSecondaryBackupCleanParameter(ocpBackupObject.getClusterId(), true, recoveryWindow);
        }
    }

    public void setBackupCopies(OcpBackupObject ocpBackupObject, Long copies) {
        if (ObVersion.compareShortVersion(
                ocpBackupObject.getObVersion(), "4.0.0.0") >= 0) {
            log.info("no need to set backup copies for {}:{}", ocpBackupObject.getClusterId(),
                    ocpBackupObject.getObVersion());
        } else {
            // The copy count is sent as a destination option through a physical backup operator
            // created for this cluster id.
            PhysicalBackupOperator physicalBackupOperator = loginUserBackupObOperatorFactory
                    .createPhysicalBackupOperator(ocpBackupObject.getClusterId());
            ObBackupDestOption option = ObBackupDestOption.builder()
                    .backupCopies(copies).build();
            ((MysqlPhysicalBackupOperator) physicalBackupOperator).setBackupDestOption(option);
        }
    }
}
