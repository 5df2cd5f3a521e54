/*
 * Drives physical backup and restore on a database cluster and turns the cluster's task records
 * into OCP view models. Write operations (backup destination, expiry, log and data backup start
 * and stop, restore) get a PhysicalBackupOperator for the cluster from the login-user factory.
 * Most of them wrap OceanBaseException into UnexpectedException with an error code, then log the
 * outcome. Read paths list tasks from the operator, convert them through BackupTaskConvertService,
 * and enrich them with OCP cluster and tenant metadata, collected backup file records and
 * secondary backup ids. Restore is split: prepareRestore runs version-specific preparation that
 * can rewrite the RestoreTenantInfo, builds the option at once, and returns a Runnable that
 * submits it.
 */
package com.veldevel.ocp.backup.internal.operation;

import com.veldevel.backup.core.constants.BackupConstants;
import com.veldevel.backup.core.data.model.TenantNameInfo;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.backup.core.enums.PhysicalRestoreTaskStatus;
import com.veldevel.backup.core.enums.RecoverTableTaskStatus;
import com.veldevel.backup.core.enums.RestoreObjectType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObDataSecondaryBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.model.ObRecoverTableTask;
import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalSecondaryBackupOperator;
import com.veldevel.backup.core.obsdk.option.ObBackupDeletePolicyOption;
import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRecoverTableTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantLogBackupTaskQueryParam;
import com.veldevel.ocp.backup.BackupInfoService;
import com.veldevel.ocp.backup.entity.OcpBackupCollectFileEntity;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupDataSetEntityExample;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.CustomBackupType;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.enums.ObStorageVolumeUnit;
import com.veldevel.ocp.backup.enums.PhysicalBackupAbility;
import com.veldevel.ocp.backup.internal.BackupInfoManagerFactory;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.data.meta.PhysicalBackupFileMetaManager;
import com.veldevel.ocp.backup.internal.enums.BackupFileStatus;
import com.veldevel.ocp.backup.internal.enums.BackupFileType;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupDataSetDao;
import com.veldevel.ocp.backup.internal.obsdk.factory.LoginUserBackupObOperatorFactory;
import com.veldevel.ocp.backup.internal.operation.model.ObBackupStorageDestInfo;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConnectManager;
import com.veldevel.ocp.backup.internal.utils.BackupAbilityUtils;
import com.veldevel.ocp.backup.internal.utils.BackupAggregationUtils;
import com.veldevel.ocp.backup.internal.utils.BackupParamSecurityUtils;
import com.veldevel.ocp.backup.internal.utils.BackupTaskConvertService;
import com.veldevel.ocp.backup.internal.utils.TableUtils;
import com.veldevel.ocp.backup.internal.utils.time.BackupOffsetDateTimeConverter;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.RestoreDetailHistoryTask;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.TableRestoreObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose fields are only injected collaborators and constants, so per-call
 * state lives in locals. Each cluster call obtains its PhysicalBackupOperator from
 * loginUserBackupObOperatorFactory instead of holding one.
 */
@Service
@Slf4j
public class PhysicalBackupObOpsService {

    // Restore thread number applied when restore_concurrency is not set to a positive value
    private static final Long RESTORE_THREAD_NUMBER = 50L;

    /**
     * Cluster parameter names read through getBackupParameter. backup_dest is parsed by
     * getBackupDestination and backup_recovery_window by getBackupExpireDays. restore_concurrency
     * is checked before restores and is also matched inside restore error messages.
     */
    private static final String BACKUP_DEST = "backup_dest";
    private static final String BACKUP_RECOVERY_WINDOW = "backup_recovery_window";
    private static final String RESTORE_CONCURRENCY = "restore_concurrency";
    private static final String OB_VERSION_4_1_0 = "4.1.0.0";
    private static final String OB_VERSION_4_0_0 = "4.0.0.0";

    /**
     * Supplies the backup command timeout applied to data backup starts. It also holds the
     * encrypted TDE secret key that prepareRestore decrypts into the restore backup password.
     */
    @Autowired
    private PropertyManager propertyManager;

    /**
     * Reads cluster parameters and provides the cluster time zone converter used to express
     * restore end times in the cluster's own offset.
     */
    @Autowired
    private BackupObOpsService backupObOpsService;

    @Autowired
    private BackupTaskConvertService backupTaskConvertService;

    @Autowired
    private LoginUserBackupObOperatorFactory loginUserBackupObOperatorFactory;

    /**
     * OCP metadata lookups for clusters and tenants, used to map cluster-side ob ids onto OCP ids
     * and names when enriching task views.
     */
    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    @Autowired
    private BackupStorageConnectManager backupStorageConnectManager;

    /**
     * Source of the collected backup_set file records whose path and size are attached in
     * buildObDataBackupTaskCollectStatistics.
     */
    @Autowired
    private PhysicalBackupFileMetaManager physicalBackupFileMetaManager;

    @Autowired
    private BackupInfoManagerFactory backupInfoManagerFactory;

    /**
     * Decides from the cluster version whether secondary backup ids are gathered at all.
     */
    @Autowired
    private BackupAbilityUtils backupAbilityUtils;

    @Autowired
    private BackupAggregationUtils backupAggregationUtils;

    /**
     * Masks the access key of the storage info returned by getRestoreTask.
     */
    @Autowired
    private BackupParamSecurityUtils backupParamSecurityUtils;

    @Autowired
    private OcpBackupDataSetDao ocpBackupDataSetDao;

    @Autowired
    private BackupInfoService backupInfoService;

    /**
     * The current backup_dest is read before writing for two reasons: to skip an identical value
     * when skipIfAlreadySet is true, and to report the old destination if the change is refused.
     * With skipIfAlreadySet false the value is always written, even if it is equal. The storage is
     * sent in BackupStorageConverter's simple format.
     */
    public void setBackupDestination(Long clusterId, ObBackupStorageBaseInfo backupStorage, boolean skipIfAlreadySet) {
        String currentDestination = getBackupParameter(clusterId, BACKUP_DEST);

        if (skipIfAlreadySet
            && BackupStorageComparator.isBackupDestinationAlreadySet(currentDestination, backupStorage)) {
            log.warn("set backup destination skipped, current value is already set, clusterId={}, path={}", clusterId,
                backupStorage.getCompleteStorageUrl());
            return;
        }

        String destination = BackupStorageConverter.formatSimpleBackupStorage(backupStorage);

        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        try {
            operator.setBackupDestination(destination);
        } catch (OceanBaseException e) {
            log.error(e.getDebugMessage());
            if (e.getErrorCode() == 9036) { // destination cannot be changed while a backup is running
                // The error pairs the parsed current destination with the requested one, so the
                // user sees both full storage URLs. currentDestination holds the value read before
                // the write attempt.
                ObBackupStorageBaseInfo currentBackupStorage =
                    BackupStorageConverter.parseBackupStorage(currentDestination, CustomBackupType.NONE);
                throw new UnexpectedException(
                    ErrorCodes.BACKUP_DEST_STORAGE_CANNOT_CHANGE_WHILE_BACKUP_RUNNING,
                    currentBackupStorage.getCompleteStorageUrl(),
                    backupStorage.getCompleteStorageUrl());
            }
            // Every other database error becomes a generic set-failed error carrying the database
            // message.
            throw new UnexpectedException(ErrorCodes.BACKUP_DEST_SET_FAILED, e.getMessage());
        }
        log.info("set backup destination done, clusterId={}, path={}", clusterId,
            backupStorage.getCompleteStorageUrl());
    }

    /**
     * Unlike setBackupDestination, the caller names the parameter to read, so the same comparison
     * can be made against a parameter other than backup_dest.
     */
    public boolean isBackupDestinationAlreadySet(Long clusterId, ObBackupStorageBaseInfo backupStorage,
        String backupDest) {
        return BackupStorageComparator.isBackupDestinationAlreadySet(
            getBackupParameter(clusterId, backupDest),
            backupStorage);
    }

    public String getBackupParameter(Long clusterId, String parameterName) {
        return backupObOpsService.getParameter(clusterId, parameterName);
    }

    /**
     * A null or empty backup_dest ends in BACKUP_PARAMETER_NOT_FOUND. A value that parses but
     * fails validate with NullPointerException or IllegalArgumentException ends in
     * BACKUP_PARAMETER_VALUE_INVALID, carrying the raw string. Other exceptions from parsing pass
     * through unchanged.
     */
    public ObBackupStorageBaseInfo getBackupDestination(Long clusterId) {
        String backupDest = getBackupParameter(clusterId, BACKUP_DEST);
        if (StringUtils.isEmpty(backupDest)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_PARAMETER_NOT_FOUND, BACKUP_DEST);
        }

        ObBackupStorageBaseInfo backupStorage = BackupStorageConverter.parseBackupStorage(
                backupDest, CustomBackupType.NONE);
        try {
            backupStorage.validate();
        } catch (NullPointerException | IllegalArgumentException e) {
            throw new UnexpectedException(e, ErrorCodes.BACKUP_PARAMETER_VALUE_INVALID, BACKUP_DEST,
                    backupDest);
        }
        return backupStorage;
    }

    /**
     * Passes days to the operator as given; no range check is made here.
     */
    public void setBackupExpireDays(Long clusterId, Long days) {
        loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId)
            .setBackupExpireDays(days);
        log.info("set backup expired days done, clusterId={}, days={}", clusterId, days);
    }

    public void setAutoDeleteExpiredBackup(Long clusterId, boolean autoDeleteExpiredBackup) {
        loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId)
            .setAutoDeleteExpiredBackup(autoDeleteExpiredBackup);
        log.info("set auto delete expired backup done, clusterId={}, value={}", clusterId, autoDeleteExpiredBackup);
    }

    /**
     * Strips a trailing day-unit suffix before parsing, so 7 followed by that suffix yields 7, and
     * a bare number parses directly. A null, empty or non-numeric value, including one with
     * another unit suffix, makes Long.valueOf throw NumberFormatException. That is rethrown as
     * BACKUP_PARAMETER_VALUE_INVALID with the value after stripping.
     */
    public Long getBackupExpireDays(Long clusterId) {
        String backupExpireDays = getBackupParameter(clusterId, BACKUP_RECOVERY_WINDOW);
        if (StringUtils.endsWith(backupExpireDays, ObBackupDeletePolicyOption.RecoveryWindowUnit.D.getValue())) {
            backupExpireDays =
                StringUtils.removeEnd(backupExpireDays, ObBackupDeletePolicyOption.RecoveryWindowUnit.D.getValue());
        }
        try {
            return Long.valueOf(backupExpireDays);
        } catch (NumberFormatException e) {
            throw new UnexpectedException(e, ErrorCodes.BACKUP_PARAMETER_VALUE_INVALID, BACKUP_RECOVERY_WINDOW,
                    backupExpireDays);
        }
    }

    /**
     * Package-private; called from preRestore for clusters not past 4.1.0.0.
     */
    void setRestoreThreadNumberIfNotExists(Long clusterId) {
        String restoreConcurrency = getBackupParameter(clusterId, RESTORE_CONCURRENCY);
        // isNumeric is false for null, empty and signed strings, so only a plain digit string
        // above zero keeps the current setting. For example "8" is left alone, while "0", "-1" or
        // an unset value lead to setting RESTORE_THREAD_NUMBER, 50.
        if (StringUtils.isNumeric(restoreConcurrency) && Integer.parseInt(restoreConcurrency) > 0) {
            log.info("set restore thread number skipped, current restore_concurrency={}", restoreConcurrency);
            return;
        }
        loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId)
            .setRestoreThreadNumber(RESTORE_THREAD_NUMBER);
        log.info("set restore thread number done, clusterId={}, value={}", clusterId, RESTORE_THREAD_NUMBER);
    }

    /**
     * True when no data backup is running, which also covers a cluster where none was ever
     * started. It does not check whether any task ended as canceled.
     */
    public boolean isDataBackupCanceled(Long clusterId) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        List<ObDataBackupTask> runningDataBackupTasks = operator.listClusterRunningDataBackupTasks();
        return CollectionUtils.isEmpty(runningDataBackupTasks);
    }

    /**
     * Started means the latest list is non-empty and every task reports RUNNING, compared
     * case-insensitively. A list mixing RUNNING and STOPPED tasks makes both this and
     * isLogBackupStopped false, so startLogBackup and stopLogBackup with their skip flags would
     * both proceed.
     */
    public boolean isLogBackupStarted(Long clusterId) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        List<ObLogBackupTask> logBackupTaskList =
            operator.listLatestClusterLogBackupTask(ObLogBackupTaskQueryParam.builder().build());
        return CollectionUtils.isNotEmpty(logBackupTaskList) && logBackupTaskList.stream().allMatch(logBackupTask ->
            StringUtils.equalsIgnoreCase(logBackupTask.getStatus(), LogBackupTaskStatus.RUNNING.getPhysicalValue()));
    }

    /**
     * An empty list counts as stopped here, while isLogBackupStarted treats it as not started.
     * Otherwise every task must report STOPPED.
     */
    public boolean isLogBackupStopped(Long clusterId) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        List<ObLogBackupTask> logBackupTaskList =
            operator.listLatestClusterLogBackupTask(ObLogBackupTaskQueryParam.builder().build());
        return CollectionUtils.isEmpty(logBackupTaskList) || logBackupTaskList.stream().allMatch(logBackupTask ->
            StringUtils.equalsIgnoreCase(logBackupTask.getStatus(), LogBackupTaskStatus.STOPPED.getPhysicalValue()));
    }

    public Optional<ObDataBackupTask> getLatestClusterFullDataBackupTask(Long clusterId) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        return operator.getLatestClusterFullDataBackupTask();
    }

    public List<ObDataBackupTask> listLatestClusterDataBackupTask(Long clusterId) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        return operator.listLatestClusterDataBackupTasks();
    }

    public List<ObLogBackupTask> listLatestClusterLogBackupTask(Long clusterId) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        return operator.listLatestClusterLogBackupTask(ObLogBackupTaskQueryParam.builder().build());
    }

    /**
     * When skipIfAlreadyStarted is false the start command is always sent. Database errors become
     * BACKUP_START_LOG_BACKUP_FAILED carrying the database message.
     */
    public void startLogBackup(Long clusterId, boolean skipIfAlreadyStarted) {
        if (skipIfAlreadyStarted && isLogBackupStarted(clusterId)) {
            log.warn("start log backup skipped, log backup already started");
            return;
        }

        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        try {
            operator.startLogBackup();
        } catch (OceanBaseException e) {
            log.error(e.getDebugMessage());
            throw new UnexpectedException(ErrorCodes.BACKUP_START_LOG_BACKUP_FAILED, e.getMessage());
        }
        log.info("start log backup done, clusterId={}", clusterId);
    }

    /**
     * Mirrors startLogBackup: skipping depends on isLogBackupStopped, so a cluster with no log
     * backup tasks at all is skipped. Errors become BACKUP_STOP_LOG_BACKUP_FAILED.
     */
    public void stopLogBackup(Long clusterId, boolean skipIfAlreadyStopped) {
        if (skipIfAlreadyStopped && isLogBackupStopped(clusterId)) {
            log.warn("stop log backup skipped, log backup already stopped");
            return;
        }

        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        try {
            operator.stopLogBackup();
        } catch (OceanBaseException e) {
            log.error(e.getDebugMessage());
            throw new UnexpectedException(ErrorCodes.BACKUP_STOP_LOG_BACKUP_FAILED, e.getMessage());
        }
        log.info("stop log backup done, clusterId={}", clusterId);
    }

    /**
     * Only FULL_BACKUP takes the full path; every other non-null mode is started as an incremental
     * backup. A null mode fails fast through Validate.notNull with the given message.
     */
    public void startDataBackup(Long clusterId, DataBackupMode dataBackupMode) {
        Validate.notNull(dataBackupMode, "dataBackupMode should not be null");
        if (dataBackupMode == DataBackupMode.FULL_BACKUP) {
            startFullDataBackup(clusterId);
        } else {
            startIncrementalDataBackup(clusterId);
        }
    }

    public void startFullDataBackup(Long clusterId) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        // The configured backup command timeout is applied to this operator before the start
        // command. The log backup, restore and cancel commands in this class do not set it.
        operator.setTimeoutSeconds(propertyManager.getBackupCommandTimout());

        try {
            operator.startFullDataBackup();
        } catch (OceanBaseException e) {
            log.error(e.getDebugMessage());
            throw new UnexpectedException(ErrorCodes.BACKUP_START_DATA_BACKUP_FAILED, e.getMessage());
        }
        log.info("start full data backup done, clusterId={}", clusterId);
    }

    /**
     * Same flow as startFullDataBackup with the incremental command. Both map database errors to
     * BACKUP_START_DATA_BACKUP_FAILED, so the error code does not tell the two modes apart.
     */
    public void startIncrementalDataBackup(Long clusterId) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        operator.setTimeoutSeconds(propertyManager.getBackupCommandTimout());

        try {
            operator.startIncrementalDataBackup();
        } catch (OceanBaseException e) {
            log.error(e.getDebugMessage());
            throw new UnexpectedException(ErrorCodes.BACKUP_START_DATA_BACKUP_FAILED, e.getMessage());
        }
        log.info("start incremental data backup done, clusterId={}", clusterId);
    }

    /**
     * With skipIfAlreadyCanceled, the running-task check uses the same operator as the cancel, and
     * an empty list returns early. Without the flag, cancel is sent even when nothing runs. A
     * database error then surfaces as BACKUP_STOP_DATA_BACKUP_FAILED.
     */
    public void cancelDataBackup(Long clusterId, boolean skipIfAlreadyCanceled) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        if (skipIfAlreadyCanceled) {
            List<ObDataBackupTask> runningBackupTasks = operator.listClusterRunningDataBackupTasks();
            if (CollectionUtils.isEmpty(runningBackupTasks)) {
                log.info("cancel data backup skipped, no data backup in progress, clusterId={}", clusterId);
                return;
            }
        }
        try {
            operator.cancelDataBackup();
        } catch (OceanBaseException e) {
            log.error(e.getDebugMessage());
            throw new UnexpectedException(ErrorCodes.BACKUP_STOP_DATA_BACKUP_FAILED, e.getMessage());
        }
        log.info("cancel data backup done, clusterId={}", clusterId);
    }

    /**
     * Tenant-scoped backup to the given backupDest string, which is passed to the operator without
     * formatting. Errors share the BACKUP_START_DATA_BACKUP_FAILED code with cluster backups.
     */
    public void startTenantBackup(Long clusterId, String tenantName, String backupDest) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        try {
            operator.startTenantBackup(tenantName, backupDest);
        } catch (OceanBaseException e) {
            log.error(e.getDebugMessage());
            throw new UnexpectedException(ErrorCodes.BACKUP_START_DATA_BACKUP_FAILED, e.getMessage());
        }
        log.info("start tenant data backup done, clusterId={}, tenantName={}", clusterId, tenantName);
    }

    private void preRestore(Long clusterId, RestoreTenantInfo restoreTenantInfo) {
        ObClusterEntity clusterEntity = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(clusterEntity.getObVersion(), OB_VERSION_4_1_0)) {
            RemoteBackupStorageConnectInfo connectInfo = backupStorageConnectManager
                .getRemotePhysicalBackupConnectInfo(clusterId, restoreTenantInfo.getBackupStorage());
            // Joins with "/" the sanitized bare URL, backup cluster name, ob cluster id, the fixed
            // incarnation segment, ob tenant id and "data" before handing the string to Paths.get.
            // For example, cluster name c1, ob cluster id 100 and tenant id 1002 give
            // <url>/c1/100/tenant_incarnation_1/1002/data.
            Path path = Paths.get(StringUtils.join(
                new Object[] {
                    connectInfo.getSanitizedBareUrl(),
                    restoreTenantInfo.getBackupClusterName(),
                    restoreTenantInfo.getBackupObClusterId(),
                    "tenant_incarnation_1",
                    restoreTenantInfo.getBackupObTenantId(),
                    "data"
                }, "/"
            ));
            // When no key path is found, the TDE key path already on restoreTenantInfo is left as
            // it is.
            Optional<String> tdeBackupKeyPath = backupInfoService
                .getTdeBackupKeyPath(path, connectInfo);
            tdeBackupKeyPath.ifPresent(restoreTenantInfo::setTdeBackupKeyPath);
        } else if (ObSdkUtils.versionAfter(clusterEntity.getObVersion(), OB_VERSION_4_0_0)) {
            setRestoreThreadNumberIfNotExists(clusterId);
        } else {
            setRestoreThreadNumberIfNotExists(clusterId);
            // Without a backup storage nothing more is done for old clusters, because the tenant
            // name lookup needs the remote connect info built from it.
            if (restoreTenantInfo.getBackupStorage() != null) {
                BackupStorageConnectInfo backupConnectInfo =
                    backupStorageConnectManager.getRemotePhysicalBackupConnectInfo(clusterId,
                        restoreTenantInfo.getBackupStorage());
                Map<Long, List<TenantNameInfo.TenantNameInfoItem>> tenantNameInfoMap;
                try {
                    TenantNameInfo tenantNameInfo = backupInfoManagerFactory.getPhysicalBackupInfoManager()
                        .getTenantNameInfo(restoreTenantInfo.getBackupClusterName(),
                            restoreTenantInfo.getBackupObClusterId(),
                            backupConnectInfo);
                    tenantNameInfoMap = tenantNameInfo.convert2Map();
                } catch (Exception e) {
                    log.error("get tenant name info failed caused by {}", e.getMessage(), e);
                    tenantNameInfoMap = new HashMap<>();
                }
                log.info("get tenant name info map: {}", tenantNameInfoMap);
                // The map is keyed by the backup ob tenant id. A missing key yields null, which
                // isNotEmpty treats like an empty list.
                List<TenantNameInfo.TenantNameInfoItem> tenantNameInfoList =
                    tenantNameInfoMap.get(restoreTenantInfo.getBackupObTenantId());
                if (CollectionUtils.isNotEmpty(tenantNameInfoList)) {
                    // The first item in list order created no later than the restore end time
                    // supplies the new backup tenant name, and the method returns at once. If
                    // every item was created after the end time, the name is kept. Example: end
                    // time 10:00, items created at 11:00 then 09:00; the 11:00 item is skipped and
                    // the 09:00 item's name is used.
                    for (TenantNameInfo.TenantNameInfoItem item : tenantNameInfoList) {
                        if (item.getCreateTime().isAfter(restoreTenantInfo.getRestoreEndTime()
                            .toInstant())) {
                            // tenant creation time is after restore end time, ignore
                            continue;
                        }
                        log.info("change tenant name {} to {}", restoreTenantInfo.getBackupTenantName(),
                            item.getTenantName());
                        restoreTenantInfo.setBackupTenantName(item.getTenantName());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs preparation and submission in one step on the calling thread.
     */
    public void startRestore(Long clusterId, RestoreTenantInfo restoreTenantInfo) {
        prepareRestore(clusterId, restoreTenantInfo).run();
    }

    /**
     * Preparation runs eagerly: preRestore, the operator lookup and option building all happen
     * before returning, so their errors surface here. The database restore command runs only when
     * the returned Runnable runs. preRestore must come first because it can rewrite the backup
     * tenant name and TDE key path that the option reads.
     */
    public Runnable prepareRestore(Long clusterId, RestoreTenantInfo restoreTenantInfo) {
        log.debug("start restore, clusterId={}, restoreInfo={}", clusterId, restoreTenantInfo);

        preRestore(clusterId, restoreTenantInfo);
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        BackupOffsetDateTimeConverter converter = backupObOpsService.getClusterOffsetDateTimeConverter(clusterId);

        ObBackupStorageDestInfo dataBackupDest =
            ObBackupStorageDestInfo.data(restoreTenantInfo.getBackupClusterName(),
                restoreTenantInfo.getBackupObClusterId(), restoreTenantInfo.getBackupObTenantId());

        ObBackupStorageDestInfo logArchiveDest =
            ObBackupStorageDestInfo.log(restoreTenantInfo.getBackupClusterName(),
                restoreTenantInfo.getBackupObClusterId(), restoreTenantInfo.getBackupObTenantId());
        // Log archive storage falls back to the data backup storage when no separate log storage
        // is given.
        ObBackupStorageBaseInfo logBackupStorage = ObjectUtils.defaultIfNull(
            restoreTenantInfo.getLogBackupStorage(), restoreTenantInfo.getBackupStorage());

        // Built after preRestore, so the combined destination string and the option below use the
        // same possibly rewritten restoreTenantInfo.
        String backupDestination = buildRestoreBackupDestination(restoreTenantInfo, dataBackupDest, logArchiveDest);
        String restoreTenantName = restoreTenantInfo.getRestoreTenantName();
        Long ocpRestoreJobId = restoreTenantInfo.getOcpRestoreJobId();
        ObRestoreOption restoreOption = ObRestoreOption.builder()
            .destinationTenantName(restoreTenantName)
            .sourceTenantName(restoreTenantInfo.getBackupTenantName())
            .backupDestination(backupDestination)
            .dataBackupDestination(BackupStorageConverter.formatRestoreBackupStorage(
                restoreTenantInfo.getBackupStorage(), dataBackupDest))
            .logArchiveDestination(BackupStorageConverter.formatRestoreBackupStorage(
                logBackupStorage, logArchiveDest))
            .restoreOffsetDateTime(restoreTenantInfo.getRestoreEndTime()
                .withOffsetSameInstant(converter.getOffsetZoneOffset()))
            .backupClusterName(restoreTenantInfo.getBackupClusterName())
            .backupObClusterId(restoreTenantInfo.getBackupObClusterId())
            .resourcePoolList(restoreTenantInfo.getRestorePoolListStr())
            .primaryZone(restoreTenantInfo.getRestorePrimaryZone())
            .locality(restoreTenantInfo.getRestoreLocality())
            .whiteList(TableUtils.buildTableWhiteListStr(restoreTenantInfo.getTableRestoreObjects()))
            .tableList(TableUtils.buildTableList(restoreTenantInfo.getTableRestoreObjects()))
            .remapTableNameList(TableUtils.buildRemapTableList(restoreTenantInfo.getTableRestoreObjects()))
            .restoreJobId(ocpRestoreJobId)
            .backupKeyPath(restoreTenantInfo.getTdeBackupKeyPath())
            .backupPassword(Encryptors.caesarBase64().decrypt(propertyManager.getTdeEncryptSecretKey()))
            .description(restoreTenantInfo.getDescription())
            .restoreMethod(restoreTenantInfo.getRestoreMethod())
            .build();

        // Tenant restores call restore; any other object type, such as table or database, goes
        // through recoverTable with the same option.
        return () -> {
            try {
                if (RestoreObjectType.TENANT == restoreTenantInfo.getRestoreObjectType()) {
                    operator.restore(restoreOption);
                } else {
                    operator.recoverTable(restoreOption);
                }
            } catch (OceanBaseException e) {
                log.error(e.getDebugMessage());
                // An error with code 4179 whose message mentions restore_concurrency becomes
                // BACKUP_RESTORE_CONCURRENCY_PARAMETER_NOT_ACTIVE. All other OceanBaseExceptions
                // are rethrown as they are, unlike the start and stop methods, which wrap them.
                if (e.getErrorCode() == 4179
                    && StringUtils.containsIgnoreCase(e.getMessage(), RESTORE_CONCURRENCY)) {
                    throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_CONCURRENCY_PARAMETER_NOT_ACTIVE);
                }
                throw e;
            }
            log.info("start restore done, clusterId={}, restoreTenantInfo={}", clusterId, restoreTenantInfo);
        };
    }

    /**
     * Builds an option like prepareRestore's with preview set, but skips preRestore and omits the
     * table list, remap list, TDE key, password, description and restore method. The backup tenant
     * name is therefore used as given, and no cluster parameter is changed.
     */
    public List<ObRestorePreviewItem> restorePreview(Long clusterId, RestoreTenantInfo restoreTenantInfo) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        BackupOffsetDateTimeConverter converter = backupObOpsService.getClusterOffsetDateTimeConverter(clusterId);

        String restoreTenantName = restoreTenantInfo.getRestoreTenantName();
        Long ocpRestoreJobId = restoreTenantInfo.getOcpRestoreJobId();

        ObBackupStorageDestInfo dataBackupDest =
            ObBackupStorageDestInfo.data(restoreTenantInfo.getBackupClusterName(),
                restoreTenantInfo.getBackupObClusterId(), restoreTenantInfo.getBackupObTenantId());

        ObBackupStorageDestInfo logArchiveDest =
            ObBackupStorageDestInfo.log(restoreTenantInfo.getBackupClusterName(),
                restoreTenantInfo.getBackupObClusterId(), restoreTenantInfo.getBackupObTenantId());
        ObBackupStorageBaseInfo logBackupStorage = ObjectUtils.defaultIfNull(
            restoreTenantInfo.getLogBackupStorage(), restoreTenantInfo.getBackupStorage());
        String backupDestination = buildRestoreBackupDestination(restoreTenantInfo, dataBackupDest, logArchiveDest);

        ObRestoreOption restoreOption = ObRestoreOption.builder()
            .destinationTenantName(restoreTenantName)
            .sourceTenantName(restoreTenantInfo.getBackupTenantName())
            .backupDestination(backupDestination)
            .dataBackupDestination(BackupStorageConverter.formatRestoreBackupStorage(
                restoreTenantInfo.getBackupStorage(), dataBackupDest))
            .logArchiveDestination(BackupStorageConverter.formatRestoreBackupStorage(
                logBackupStorage, logArchiveDest))
            .restoreOffsetDateTime(restoreTenantInfo.getRestoreEndTime()
                .withOffsetSameInstant(converter.getOffsetZoneOffset()))
            .backupClusterName(restoreTenantInfo.getBackupClusterName())
            .backupObClusterId(restoreTenantInfo.getBackupObClusterId())
            .resourcePoolList(restoreTenantInfo.getRestorePoolListStr())
            .primaryZone(restoreTenantInfo.getRestorePrimaryZone())
            .locality(restoreTenantInfo.getRestoreLocality())
            .whiteList(TableUtils.buildTableWhiteListStr(restoreTenantInfo.getTableRestoreObjects()))
            .restoreJobId(ocpRestoreJobId)
            .preview(true)
            .build();

        try {
            log.info("Restore preview finished, clusterId={}, restoreJobId={}", clusterId, ocpRestoreJobId);
            return operator.restorePreview(restoreOption);
        } catch (OceanBaseException e) {
            log.error(e.getDebugMessage());
            throw e;
        }
    }

    /**
     * When a separate log storage exists and differs from the data storage, the result is the two
     * restore-formatted storages joined by a comma, data first, then log. Otherwise the data
     * storage alone is formatted, without destination info. dataBackupStorage must be non-null
     * whenever a log storage is set, since equals is called on it.
     */
    private String buildRestoreBackupDestination(RestoreTenantInfo restoreTenantInfo,
        ObBackupStorageDestInfo dataBackupDest, ObBackupStorageDestInfo logArchiveDest) {
        ObBackupStorageBaseInfo dataBackupStorage = restoreTenantInfo.getBackupStorage();
        ObBackupStorageBaseInfo logBackupStorage = restoreTenantInfo.getLogBackupStorage();
        if (logBackupStorage != null && !dataBackupStorage.equals(logBackupStorage)) {
            return String.join(",",
                BackupStorageConverter.formatRestoreBackupStorage(dataBackupStorage,
                    dataBackupDest),
                BackupStorageConverter.formatRestoreBackupStorage(logBackupStorage, logArchiveDest));
        } else {
            return BackupStorageConverter.formatRestoreBackupStorage(dataBackupStorage);
        }
    }

    /**
     * queryParam.getStatusList() must be non-null because it is streamed directly. Each status
     * expands to its list of physical values, and absent start or end times stay null. With an ob
     * tenant id, only the latest tenant task is fetched; without one, the latest cluster tasks are
     * listed. Results are converted, wrapped as physical tasks and enriched in place by
     * setLogBackupTaskInfo.
     */
    public List<LogBackupWrapperTask> listLogBackupTasks(Long clusterId, Long obTenantId,
        QueryLogBackupTaskParam queryParam) {
        PhysicalBackupOperator physicalBackupOperator =
            loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        ObTenantLogBackupTaskQueryParam obTenantLogTaskQueryParam =
            ObTenantLogBackupTaskQueryParam.builder()
                .obTenantId(obTenantId)
                .statusList(queryParam.getStatusList().stream()
                    .map(LogBackupTaskStatus::getPhysicalValueList)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList()))
                .startTime(Optional.ofNullable(queryParam.getStartTime())
                    .map(OffsetDateTime::toInstant)
                    .map(Timestamp::from)
                    .orElse(null))
                .endTime(Optional.ofNullable(queryParam.getEndTime())
                    .map(OffsetDateTime::toInstant)
                    .map(Timestamp::from)
                    .orElse(null))
                .build();
        List<ObLogBackupTask> obLogBackupTasks;
        // For a Long, ObjectUtils.isNotEmpty is a non-null check, so tenant id 0 still takes the
        // tenant branch and yields zero or one task.
        if (ObjectUtils.isNotEmpty(obTenantId)) {
            Optional<ObLogBackupTask> obLogBackupTask =
                physicalBackupOperator.getLatestTenantLogBackupTask(obTenantLogTaskQueryParam);
            obLogBackupTasks = obLogBackupTask
                .map(Collections::singletonList).orElse(Collections.emptyList());
        } else {
            obLogBackupTasks =
                physicalBackupOperator.listLatestClusterLogBackupTask(obTenantLogTaskQueryParam);
        }
        log.debug("list logBackupTasks = {}", obLogBackupTasks);
        List<LogBackupWrapperTask> logBackupWrapperTasks = obLogBackupTasks.stream()
            .map(backupTaskConvertService::convertToLogBackupTask)
            .map(LogBackupWrapperTask::physical)
            .collect(Collectors.toList());
        backupTaskConvertService.setLogBackupTaskInfo(clusterId, logBackupWrapperTasks, true);
        return logBackupWrapperTasks;
    }

    /**
     * DOING expands to both its physical and logical values; other statuses use their physical
     * value only. For example, [DOING, X] becomes [DOING physical, DOING logical, X physical]. The
     * status list must be non-null. A non-null ob tenant id selects the tenant listing, otherwise
     * the cluster listing. Results are only converted, without cluster or tenant names.
     */
    public List<DataBackupHistoryWrapperTask> listOverviewDataBackupTasks(Long clusterId, Long obTenantId,
        QueryDataBackupTaskParam queryParam) {
        PhysicalBackupOperator physicalBackupOperator =
            loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        List<String> statusList = queryParam.getStatusList().stream().map(status -> {
            if (DataBackupTaskStatus.DOING == status) {
                return Arrays.asList(status.getPhysicalValue(),
                    status.getLogicalValue());
            }
            return Collections.singletonList(status.getPhysicalValue());
        }).flatMap(Collection::stream).collect(Collectors.toList());
        List<ObDataBackupTask> obDataBackupTasks;
        if (ObjectUtils.isNotEmpty(obTenantId)) {
            ObTenantBackupTaskQueryParam obTenantBackupTaskQueryParam =
                ObTenantBackupTaskQueryParam.builder()
                    .backupSetId(queryParam.getBackupSetId())
                    .obTenantId(obTenantId)
                    .statusList(statusList)
                    .startTime(Optional.ofNullable(queryParam.getStartTime())
                        .map(OffsetDateTime::toInstant)
                        .map(Timestamp::from)
                        .orElse(null))
                    .endTime(Optional.ofNullable(queryParam.getEndTime())
                        .map(OffsetDateTime::toInstant)
                        .map(Timestamp::from)
                        .orElse(null))
                    .build();
            obDataBackupTasks = physicalBackupOperator.listTenantDataBackupTasks(obTenantBackupTaskQueryParam);
        } else {
            ObBackupTaskQueryParam obBackupTaskQueryParam =
                ObBackupTaskQueryParam.builder()
                    .backupSetId(queryParam.getBackupSetId())
                    .statusList(statusList)
                    .startTime(Optional.ofNullable(queryParam.getStartTime())
                        .map(OffsetDateTime::toInstant)
                        .map(Timestamp::from)
                        .orElse(null))
                    .endTime(Optional.ofNullable(queryParam.getEndTime())
                        .map(OffsetDateTime::toInstant)
                        .map(Timestamp::from)
                        .orElse(null))
                    .build();
            obDataBackupTasks = physicalBackupOperator.listClusterDataBackupTasks(obBackupTaskQueryParam);
        }
        log.debug("list dataBackupTasks = {}", obDataBackupTasks);
        return obDataBackupTasks.stream().map(
            obDataBackupTask -> backupTaskConvertService.convertToDataBackupHistoryWrapperTask(obDataBackupTask))
            .collect(Collectors.toList());
    }

    /**
     * Enriches the overview tasks with cluster identity, secondary backup ids and OCP tenant
     * fields. Ob tenant ids must be unique in the OCP tenant list, or toMap throws
     * IllegalStateException.
     */
    public List<DataBackupHistoryWrapperTask> listDataBackupTasks(Long clusterId, Long obTenantId,
        QueryDataBackupTaskParam queryParam) {
        List<DataBackupHistoryWrapperTask> dataBackupTasks =
            listOverviewDataBackupTasks(clusterId, obTenantId, queryParam);
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        Map<Long, ObTenantEntity> tenantMap = backupOcpMetaDaoManager.getTenantListByClusterId(clusterId)
            .stream().collect(Collectors.toMap(ObTenantEntity::getObTenantId, Function.identity()));
        Map<String, List<Long>> secIdListMap = listSecondaryBackupTaskIdMap(cluster);
        Long sysTenantId = 0L;
        for (DataBackupHistoryWrapperTask dataBackupTask : dataBackupTasks) {
            dataBackupTask.setClusterId(clusterId);
            dataBackupTask.setClusterName(cluster.getName());
            dataBackupTask.setObClusterId(cluster.getObClusterId());
            dataBackupTask.setClusterType(cluster.getType());
            // Secondary ids are looked up by "<obTenantId>#<backupSetId>", for example "1002#15".
            // A key with no entry leaves the field null.
            dataBackupTask.setDataSecondaryBackupTaskIds(secIdListMap.get(
                dataBackupTask.getObTenantId() + "#" + dataBackupTask.getBackupSetId()));
            // The sys tenant gets OCP tenant id 0 and no name is set for it here. Other tenants
            // take id, ob id and name from OCP metadata only when found, so a tenant missing from
            // metadata keeps the converted values.
            if (ObjectUtils.notEqual(BackupConstants.SYS_TENANT_ID, dataBackupTask.getObTenantId())) {
                ObTenantEntity tenant;
                if ((tenant = tenantMap.get(dataBackupTask.getObTenantId())) != null) {
                    dataBackupTask.setTenantId(tenant.getId());
                    dataBackupTask.setObTenantId(tenant.getObTenantId());
                    dataBackupTask.setTenantName(tenant.getName());
                }
            } else {
                dataBackupTask.setTenantId(sysTenantId);
            }
        }
        log.debug("dataBackupTasks = {}", dataBackupTasks);
        return dataBackupTasks;
    }

    private Map<String, List<Long>> listSecondaryBackupTaskIdMap(ObClusterEntity cluster) {
        if (!backupAbilityUtils.isSupportAbility(
            cluster.getObVersion(), PhysicalBackupAbility.SECONDARY_BACKUP)) {
            return Collections.emptyMap();
        }
        if (ObVersion.compareShortVersion(cluster.getObVersion(), OB_VERSION_4_0_0) >= 0) {
            OcpBackupDataSetEntityExample example = new OcpBackupDataSetEntityExample();
            example.createCriteria().andClusterIdEqualTo(cluster.getId()).andBackupPurposeTypeEqualTo(
                BackupPurposeType.SECONDARY_BACKUP.getValue());
            return ocpBackupDataSetDao.selectByExample(example).stream()
                .collect(Collectors.toMap(task -> task.getTenantId() + "#" + task.getBackupSetId(),
                    task -> Collections.singletonList(task.getBackupSetId())));
        }
        PhysicalSecondaryBackupOperator physicalSecondaryBackupOperator =
            loginUserBackupObOperatorFactory.createPhysicalSecondaryBackupOperator(cluster.getId());
        if (ObjectUtils.isNotEmpty(physicalSecondaryBackupOperator)) {
            ObBackupTaskQueryParam param = new ObBackupTaskQueryParam();
            return physicalSecondaryBackupOperator.listClusterDataSecondaryBackupHistoryTasks(param).stream()
                .collect(Collectors.groupingBy(
                    task -> task.getTenantId() + "#" + task.getBackupSetId(),
                    Collectors.mapping(ObDataSecondaryBackupTask::getJobId, Collectors.toList())));
        }
        return Collections.emptyMap();
    }

    /**
     * The cluster id comes from the query's backup object, not from a separate argument. Status
     * expansion matches listOverviewDataBackupTasks. Tasks are listed cluster-wide by tenant, then
     * matched to collected files.
     */
    public List<DataBackupHistoryWrapperTask> listDataBackupTaskCollectStatistics(
        QueryDataBackupTaskParam queryParam) {
        Long clusterId = queryParam.getObBackupObject().getClusterId();
        PhysicalBackupOperator physicalBackupOperator =
            loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        List<String> statusList = queryParam.getStatusList().stream().map(status -> {
            if (DataBackupTaskStatus.DOING == status) {
                return Arrays.asList(status.getPhysicalValue(),
                    status.getLogicalValue());
            }
            return Collections.singletonList(status.getPhysicalValue());
        }).flatMap(Collection::stream).collect(Collectors.toList());
        ObBackupTaskQueryParam obBackupTaskQueryParam =
            ObBackupTaskQueryParam.builder()
                .backupSetId(queryParam.getBackupSetId())
                .statusList(statusList)
                .startTime(Optional.ofNullable(queryParam.getStartTime())
                    .map(OffsetDateTime::toInstant)
                    .map(Timestamp::from)
                    .orElse(null))
                .endTime(Optional.ofNullable(queryParam.getEndTime())
                    .map(OffsetDateTime::toInstant)
                    .map(Timestamp::from)
                    .orElse(null))
                .build();
        List<ObDataBackupTask> obDataBackupTasks = physicalBackupOperator.listClusterDataBackupTasksByTenant(
            obBackupTaskQueryParam);
        log.debug("list cluster obDataBackupTasks by tenant = {}", obDataBackupTasks);
        return buildObDataBackupTaskCollectStatistics(clusterId, obDataBackupTasks);
    }

    /**
     * Keeps only tasks that have a matching collected backup_set file. VALID DATA files of the
     * cluster are grouped by ob tenant id, and each task searches only its own tenant's files.
     * Tasks without a match become null and are dropped by the isNotEmpty filter. Matched tasks
     * get cluster identity, file path and name, byte size when known, and OCP tenant fields.
     */
    private List<DataBackupHistoryWrapperTask> buildObDataBackupTaskCollectStatistics(
        Long clusterId, List<ObDataBackupTask> obDataBackupTasks) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        List<OcpBackupCollectFileEntity> backupSetFileList = physicalBackupFileMetaManager.getBackupFileCollectList(
            clusterId, cluster.getObClusterId(), null, BackupFileType.DATA, BackupFileStatus.VALID, "backup_set");
        Map<Long, List<OcpBackupCollectFileEntity>> backupFileCollectMap = backupSetFileList.stream()
            .collect(Collectors.groupingBy(OcpBackupCollectFileEntity::getObTenantId, Collectors.toList()));
        Map<Long, ObTenantEntity> tenantMap = backupOcpMetaDaoManager.getTenantListByClusterId(clusterId)
            .stream().collect(Collectors.toMap(ObTenantEntity::getObTenantId, Function.identity()));
        List<DataBackupHistoryWrapperTask> dataBackupTasks = obDataBackupTasks.stream()
            .map(backupTaskConvertService::convertToDataBackupHistoryWrapperTask)
            .map(dataBackupTask -> {
                List<OcpBackupCollectFileEntity> fileList = backupFileCollectMap.getOrDefault(
                    dataBackupTask.getObTenantId(), Collections.emptyList());
                // The file is matched by "backup_set_<id>" appearing in its path and not followed
                // by another digit, for example "backup_set_15". When several files match, the one
                // with the newest create time is used.
                Pattern backupSetPattern = Pattern.compile(
                    String.format("backup_set_%d(?!\\d)", dataBackupTask.getBackupSetId()));
                // For example, backup set 15 matches ".../backup_set_15_full" but not
                // ".../backup_set_150". Among several matches the newest createTime wins.
                Optional<OcpBackupCollectFileEntity> optional = fileList.stream()
                    .filter(file -> backupSetPattern.matcher(file.getFilePath()).find())
                    .max(Comparator.comparing(OcpBackupCollectFileEntity::getCreateTime));
                if (!optional.isPresent()) {
                    return null;
                }
                dataBackupTask.setClusterId(clusterId);
                dataBackupTask.setClusterName(cluster.getName());
                dataBackupTask.setObClusterId(cluster.getObClusterId());
                dataBackupTask.setClusterType(cluster.getType());
                OcpBackupCollectFileEntity backupCollectFile = optional.get();
                dataBackupTask.setBackupSetFilePath(backupCollectFile.getFilePath());
                // The file name is the part after the last "/", so "a/b/backup_set_15" gives
                // "backup_set_15". A path without "/" yields an empty string.
                dataBackupTask.setBackupSetFile(StringUtils.substringAfterLast(backupCollectFile.getFilePath(), "/"));
                // Size is stored as a double with unit B only when the file size is non-null;
                // otherwise the converted size is kept.
                if (ObjectUtils.isNotEmpty(backupCollectFile.getFileSize())) {
                    dataBackupTask.setBackupSize(backupCollectFile.getFileSize().doubleValue());
                    dataBackupTask.setBackupSizeUnit(ObStorageVolumeUnit.B);
                }
                ObTenantEntity tenant;
                if ((tenant = tenantMap.get(dataBackupTask.getObTenantId())) != null) {
                    dataBackupTask.setTenantId(tenant.getId());
                    dataBackupTask.setObTenantId(tenant.getObTenantId());
                    dataBackupTask.setTenantName(tenant.getName());
                } else {
                    log.error("can not find tenant, obTenantId = {}", dataBackupTask.getObTenantId());
                }
                return dataBackupTask;
            })
            .filter(ObjectUtils::isNotEmpty)
            .collect(Collectors.toList());
        log.debug("dataBackupTasks = {}", dataBackupTasks);
        return dataBackupTasks;
    }

    /**
     * Filtering happens in stages. The database query applies only task id and restore tenant
     * name, and recover-table tasks are listed unfiltered. Trigger type is filtered before
     * enrichment; status is filtered only after setRestoreTaskInfo, because recover-table data
     * overwrites it. The time filter runs last, since create time can be overwritten too. An empty
     * status list means no status filter.
     */
    public List<RestoreHistoryTask> listRestoreTasks(Long clusterId, QueryRestoreTaskParam queryParam) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);

        List<String> statusList;
        if (CollectionUtils.isNotEmpty(queryParam.getStatusList())) {
            statusList = queryParam.getStatusList().stream().map(PhysicalRestoreTaskStatus::getValueList)
                .flatMap(Collection::stream).collect(Collectors.toList());
        } else {
            statusList = Collections.emptyList();
        }

        ObRestoreTaskQueryParam obRestoreTaskQueryParam = ObRestoreTaskQueryParam.builder()
            .jobId(queryParam.getTaskId())
            .restoreTenantName(queryParam.getRestoreTenantName())
            .build();
        List<ObRestoreTask> obRestoreTasks = operator.listRestoreTasks(obRestoreTaskQueryParam);

        ObRecoverTableTaskQueryParam obRecoverTableTaskQueryParam = ObRecoverTableTaskQueryParam.builder()
            .build();
        List<ObRecoverTableTask> obRecoverTableTasks = operator.listRecoverTableTasks(obRecoverTableTaskQueryParam);

        // adjust runs on each restore task just before its conversion, as the stream is consumed.
        List<RestoreHistoryTask> restoreTasks = obRestoreTasks.stream().peek(ObRestoreTask::adjust)
            .map(backupTaskConvertService::convertToRestoreHistoryTask)
            .collect(Collectors.toList());

        if (queryParam.getRestoreTaskTriggerType() != null) {
            restoreTasks.removeIf(task -> !queryParam.getRestoreTaskTriggerType()
                .isEquals(task.getTriggerType()));
        }
        setRestoreTaskInfo(clusterId, restoreTasks, obRecoverTableTasks);
        if (CollectionUtils.isNotEmpty(queryParam.getStatusList())) {
            // The status strings from PhysicalRestoreTaskStatus value lists are compared with
            // enriched statuses, so a recover-table task is kept or dropped by its mapped status,
            // such as PHYSICAL_RESTORING.
            restoreTasks.removeIf(task -> !statusList.contains(task.getStatus()));
        }
        return backupAggregationUtils.filterTaskByTime(restoreTasks, RestoreHistoryTask::getCreateTime,
            queryParam);
    }

    /**
     * At least one restore task must match the task id, otherwise the call fails with
     * BACKUP_COMMON_REQUEST_PARAMETER_INVALID naming taskId; only the first match is used.
     * Recover-table tasks are found by using the restore tenant name as the aux tenant name.
     * setRestoreTableInfo runs before the OCP restore tenant lookup, so that lookup uses the
     * recover task's tenant id when one exists.
     */
    public RestoreDetailHistoryTask getRestoreTask(Long clusterId, QueryRestoreTaskParam queryParam) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);

        ObRestoreTaskQueryParam obRestoreTaskQueryParam = ObRestoreTaskQueryParam.builder()
            .jobId(queryParam.getTaskId())
            .build();
        List<ObRestoreTask> obRestoreTasks = operator.listRestoreTasks(obRestoreTaskQueryParam);
        ExceptionUtils.illegalArgs(CollectionUtils.isNotEmpty(obRestoreTasks),
            ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "taskId");
        ObRestoreTask obRestoreTask = obRestoreTasks.get(0);
        obRestoreTask.adjust();

        RestoreHistoryTask restoreTask = backupTaskConvertService.convertToRestoreHistoryTask(obRestoreTask);

        ObRecoverTableTaskQueryParam obRecoverTableTaskQueryParam = ObRecoverTableTaskQueryParam.builder()
            .auxTenantName(obRestoreTask.getRestoreTenantName())
            .build();

        ObClusterEntity restoreCluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        restoreTask.setRestoreClusterId(clusterId);
        restoreTask.setRestoreClusterName(restoreCluster.getName());
        restoreTask.setRestoreObClusterId(restoreCluster.getObClusterId());
        setRestoreBackupInfo(restoreTask);

        List<ObRecoverTableTask> obRecoverTableTasks = operator.listRecoverTableTasks(obRecoverTableTaskQueryParam);
        List<TableRestoreObject> restoreObjectList;
        if (CollectionUtils.isNotEmpty(obRecoverTableTasks)) {
            // only the first recover table task matching the aux tenant name is used
            ObRecoverTableTask recoverTableTask = obRecoverTableTasks.get(0);
            setRestoreTableInfo(restoreTask, recoverTableTask);
            // A remap database list takes precedence, and the table remap list is parsed only when
            // none is set. Without a recover-table task, the task's own restore object list is
            // converted; otherwise the list is empty.
            if (StringUtils.isNotBlank(recoverTableTask.getRemapDbList())) {
                restoreObjectList = TableUtils.parseRemapDbList(recoverTableTask.getRemapDbList());
            } else {
                restoreObjectList = TableUtils.parseRemapTableList(recoverTableTask.getRemapTableList());
            }
        } else if (CollectionUtils.isNotEmpty(restoreTask.getRestoreObjectList())) {
            restoreObjectList = TableUtils.convert(restoreTask.getRestoreObjectList());
        } else {
            restoreObjectList = Collections.emptyList();
        }

        Optional<ObTenantEntity> restoreTenant =
            backupOcpMetaDaoManager.getTenantOptional(clusterId, restoreTask.getRestoreObTenantId());
        restoreTenant.ifPresent(t -> restoreTask.setRestoreTenantId(t.getId()));

        RestoreDetailHistoryTask restoreDetailHistoryTask = new RestoreDetailHistoryTask(restoreTask);
        restoreDetailHistoryTask.determineReplicable();
        // A null backup destination yields no storage info. Otherwise only the first
        // comma-separated entry is parsed, its URL is shown in user-set form, and its access key
        // is desensitized before the result is returned.
        String[] backupDestSplit = Optional.ofNullable(obRestoreTask.getBackupDest())
            .map(dest -> dest.split(",")).orElse(new String[0]);
        ObBackupStorageBaseInfo storageBaseInfo = Arrays.stream(backupDestSplit)
            .findFirst().map(e -> {
                ObBackupStorageBaseInfo storage = BackupStorageConverter.parseBackupStorage(e, CustomBackupType.NONE);
                // show the storage path as the user set it
                storage.setStorageUrl(BackupStorageConverter.getUserSetPath(storage.getSanitizedStorageUrl()));
                return storage;
            })
            .orElse(null);
        backupParamSecurityUtils.accessKeyDesensitize(storageBaseInfo);
        restoreDetailHistoryTask.setTableRestoreObjectList(restoreObjectList);
        restoreDetailHistoryTask.setObBackupStorageBaseInfo(storageBaseInfo);
        return restoreDetailHistoryTask;
    }

    /**
     * Recover-table tasks are keyed by aux tenant name and matched against each restore task's
     * restore tenant name. Two recover tasks with the same aux name make toMap throw
     * IllegalStateException.
     */
    private void setRestoreTaskInfo(Long clusterId, List<RestoreHistoryTask> restoreTasks,
        List<ObRecoverTableTask> recoverTableTasks) {
        ObClusterEntity restoreCluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        Map<String, ObRecoverTableTask> recoverTableTaskMap;
        if (CollectionUtils.isNotEmpty(recoverTableTasks)) {
            recoverTableTaskMap = recoverTableTasks.stream()
                .collect(Collectors.toMap(ObRecoverTableTask::getAuxTenantName, Function.identity()));
        } else {
            recoverTableTaskMap = Collections.emptyMap();
        }
        List<ObTenantEntity> tenantList = backupOcpMetaDaoManager.getTenantListByClusterId(clusterId);
        Map<Long, Long> tenantMap = tenantList.stream()
            .collect(Collectors.toMap(ObTenantEntity::getObTenantId, ObTenantEntity::getId));
        for (RestoreHistoryTask task : restoreTasks) {
            task.setRestoreClusterId(clusterId);
            task.setRestoreClusterName(restoreCluster.getName());
            task.setRestoreObClusterId(restoreCluster.getObClusterId());
            setRestoreBackupInfo(task);

            ObRecoverTableTask recoverTableTask = recoverTableTaskMap.get(task.getRestoreTenantName());
            if (recoverTableTask != null) {
                setRestoreTableInfo(task, recoverTableTask);
            }

            // Maps the possibly overwritten restore ob tenant id to the OCP tenant id, giving null
            // when the tenant is unknown. determineReplicable runs after every field is set.
            task.setRestoreTenantId(tenantMap.get(task.getRestoreObTenantId()));
            task.determineReplicable();
        }
    }

    /**
     * Needs both the backup cluster name and the ob cluster id; otherwise the backup ids stay
     * unset. The tenant is resolved only when OCP knows the backup cluster and the backup ob
     * tenant id is non-null.
     */
    private void setRestoreBackupInfo(RestoreHistoryTask task) {
        if (task.getBackupClusterName() == null || task.getBackupObClusterId() == null) {
            return;
        }
        Optional<ObClusterEntity> backupClusterOptional = backupOcpMetaDaoManager
            .getClusterByObClusterIdAndName(task.getBackupObClusterId(), task.getBackupClusterName());
        if (backupClusterOptional.isPresent()) {
            ObClusterEntity backupCluster = backupClusterOptional.get();
            task.setBackupClusterId(backupCluster.getId());
            Optional<ObTenantEntity> backupTenantOptional;
            if (task.getBackupObTenantId() != null && (backupTenantOptional =
                backupOcpMetaDaoManager.getTenantOptional(backupCluster.getId(), task.getBackupObTenantId()))
                    .isPresent()) {
                ObTenantEntity backupTenant = backupTenantOptional.get();
                task.setBackupTenantId(backupTenant.getId());
                task.setBackupTenantName(backupTenant.getName());
            }
        }
    }

    /**
     * Replaces the restore task's tenant, times, error message, status and object list with
     * recover-table values, and clears progress. Start and finish timestamps are read as UTC.
     */
    private void setRestoreTableInfo(RestoreHistoryTask task, ObRecoverTableTask recoverTableTask) {
        task.setRestoreObTenantId(recoverTableTask.getTenantId());
        task.setRestoreTenantName(recoverTableTask.getTargetTenantName());
        task.setCreateTime(DateTimeConverters.utcConverter().fromTimestamp(
            recoverTableTask.getStartTimestamp()));
        task.setFinishTime(DateTimeConverters.utcConverter().fromTimestamp(
            recoverTableTask.getFinishTimestamp()));
        task.setProgress(null);
        task.setErrorMsg(recoverTableTask.getComment());

        RecoverTableTaskStatus status = RecoverTableTaskStatus.fromValue(recoverTableTask.getStatus());
        // Checks run in the order running, success, failed, and the first true one decides. A
        // status that is none of these maps to PHYSICAL_RESTORE_UNKNOWN.
        if (status.isRunning()) {
            task.setStatus(PhysicalRestoreTaskStatus.PHYSICAL_RESTORING.getValue());
            task.setStatusDesc(PhysicalRestoreTaskStatus.PHYSICAL_RESTORING.getDesc());
        } else if (status.isSuccessful()) {
            task.setStatus(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_SUCCESS.getValue());
            task.setStatusDesc(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_SUCCESS.getDesc());
        } else if (status.isFailed()) {
            task.setStatus(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_FAIL.getValue());
            task.setStatusDesc(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_FAIL.getDesc());
        } else {
            task.setStatus(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_UNKNOWN.getValue());
            task.setStatusDesc(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_UNKNOWN.getDesc());
        }

        // A non-blank database list marks a database-level recovery. Otherwise the table list is
        // parsed, even if it is blank too.
        if (StringUtils.isNotBlank(recoverTableTask.getDbList())) {
            task.setRestoreObjectType(RestoreObjectType.DATABASE);
            task.setRestoreObjectList(TableUtils.parseDatabaseList(recoverTableTask.getDbList()));
        } else {
            task.setRestoreObjectType(RestoreObjectType.TABLE);
            task.setRestoreObjectList(TableUtils.parseTableList(recoverTableTask.getTableList()));
        }
    }

    /**
     * Empty when no restore task has the job id. Otherwise the task is adjusted in place and
     * converted, as in listRestoreTasks.
     */
    public Optional<RestoreHistoryTask> getRestoreTaskByJobId(Long clusterId, Long jobId) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        return operator.getRestoreTaskByJobId(jobId).map(r -> {
            r.adjust();
            return r;
        }).map(backupTaskConvertService::convertToRestoreHistoryTask);
    }

    /**
     * This and the following pass-throughs do not wrap OceanBaseException, so database errors
     * reach the caller unchanged.
     */
    public boolean switchPieceHasBeenSet(Long clusterId) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        return operator.checkLogBackupPieceSwitch();
    }

    /**
     * periodDays goes to the operator unchanged, with no range check here.
     */
    public void openLogBackupPieceSwitch(Long clusterId, Long periodDays) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        operator.setLogBackupPieceSwitch(periodDays);
    }

    public void activateStandbyTenant(Long clusterId, String tenantName) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        operator.activateStandbyTenant(tenantName);
    }

    /**
     * restoreSource is handed to the operator as it is; clearRestoreSource takes no source and
     * clears through the same kind of operator.
     */
    public void addRestoreSource(Long clusterId, String restoreSource) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        operator.addRestoreSource(restoreSource);
    }

    public void clearRestoreSource(Long clusterId) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        operator.clearRestoreSource();
    }
}
