/*
 * Runs secondary backup for a whole cluster through cluster-level operators. Commands such as
 * setting or clearing the destination, starting or stopping replication and changing options go
 * through operators built by the login-user factory. Task listings go through the system factory.
 * Before data or log replication starts, the cluster parameter "backup_backup_dest" is compared
 * with the requested storage and written only when it differs. The log schedule period picks
 * between REAL_TIME and SWITCH_PIECE replication, and stopping uses the same mapping so it targets
 * the mode that was started. Listed log tasks are enriched with cluster metadata, the current
 * destination and a status that reads STOPPED when the strategy has secondary backup disabled.
 */
package com.veldevel.ocp.backup.internal.operation.secondary;

import com.veldevel.backup.core.constants.BackupConstants;
import com.veldevel.backup.core.enums.LogSecondaryBackupMode;
import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.model.ObDataSecondaryBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogSecondaryBackupTask;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalSecondaryBackupOperator;
import com.veldevel.backup.core.obsdk.option.LogSecondaryBackupCheckPeriodOption;
import com.veldevel.backup.core.obsdk.option.ObBackupBackupDestOption;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.enums.DataSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupPeriod;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.ObDataType;
import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleConfig;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.obsdk.factory.LoginUserBackupObOperatorFactory;
import com.veldevel.ocp.backup.internal.obsdk.factory.SystemBackupObOperatorFactory;
import com.veldevel.ocp.backup.internal.operation.BackupObOpsService;
import com.veldevel.ocp.backup.internal.operation.BackupStorageConverter;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupObOpsService;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.strategy.model.StrategyUpdateEnv;
import com.veldevel.ocp.backup.internal.utils.BackupTaskConvertService;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.SecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObSecondaryBackupScheduleConfig;
import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.common.time.OffsetDateTimeConverter;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.stereotype.Service;

@Service("physicalSecondaryBackupService")
@Slf4j
public class PhysicalSecondaryBackupService implements ISecondaryBackupService {

    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    @Autowired
    private SystemBackupObOperatorFactory systemBackupObOperatorFactory;
    @Autowired
    private LoginUserBackupObOperatorFactory loginUserBackupObOperatorFactory;
    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;
    @Autowired
    private PhysicalBackupObOpsService physicalBackupObOpsService;
    @Autowired
    private BackupObOpsService backupObOpsService;
    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;
    @Autowired
    private BackupTaskConvertService backupTaskConvertService;

    /**
     * Shared UTC converter used to turn the data-task query's OffsetDateTime bounds into SQL
     * timestamps.
     */
    private static final OffsetDateTimeConverter UTC_TIME_CONVERTER = DateTimeConverters.utcConverter();

    @Override
    public void setBackupBackupOption(Long clusterId, ObBackupBackupDestOption backupBackupDestOption) {
        // Uses a login-user operator, so the option change is issued under that user's connection
        // to the cluster.
        PhysicalSecondaryBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalSecondaryBackupOperator(clusterId);
        operator.updateSecondaryBackupDestOption(backupBackupDestOption);
    }

    @Override
    public Future<BackupReplicateTask> startTenantDataSecondaryBackupTask(
            SecondaryBackupTaskParam secondaryBackupTaskParam,
            OcpBackupDataSetEntity ocpBackupDataSetEntity) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Future<BackupReplicateTask> startTenantLogSecondaryBackupTask(
            SecondaryBackupTaskParam secondaryBackupTaskParam,
            ObBackupPiece obBackupPiece) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Future<BackupReplicateTask> startBackupFileSecondaryBackupTask(
            SecondaryBackupTaskParam secondaryBackupTaskParam,
            List<String> backupFileList) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Page<DataSecondaryBackupTask> listClusterDataSecondaryBackupTasks(
            QueryDataSecondaryBackupTaskParam queryParam) {
        PhysicalSecondaryBackupOperator operator =
                systemBackupObOperatorFactory.createPhysicalSecondaryBackupOperator(
                        queryParam.getObBackupObject().getClusterId());
        // Status enums are reduced to their raw values, and both time bounds are converted in UTC
        // before the query reaches the cluster.
        ObBackupTaskQueryParam obBackupTaskQueryParam = ObBackupTaskQueryParam.builder()
                .backupSetId(queryParam.getBackupSetId())
                .startTime(UTC_TIME_CONVERTER.toTimestamp(queryParam.getStartTime()))
                .endTime(UTC_TIME_CONVERTER.toTimestamp(queryParam.getEndTime()))
                .statusList(queryParam.getStatusList().stream().map(DataSecondaryBackupStatus::getValue).collect(
                        Collectors.toList()))
                .build();
        final List<ObDataSecondaryBackupTask> obTasks =
                operator.listClusterDataSecondaryBackupTasks(obBackupTaskQueryParam);
        final List<DataSecondaryBackupTask> tasks = this.backupTaskConvertService
                .convertDataSecondaryBackupTask(queryParam.getObBackupObject().getClusterId(), obTasks);
        // The converted tasks are wrapped as one page whose total is the number of raw tasks
        // returned; for example, 7 raw tasks give a total of 7.
        return new PageImpl<>(tasks, queryParam.getPageable(), obTasks.size());
    }

    @Override
    public List<LogSecondaryBackupTask> listClusterLogSecondaryBackupTasks(Long clusterId) {
        // Only the cluster object is set, so no status or time bounds are placed on the query
        // built from it.
        return queryClusterLogSecondaryBackupTaskList(QueryLogSecondaryBackupTaskParam.builder()
                .obBackupObject(new ObBackupObject(clusterId))
                .build());
    }

    @Override
    public List<LogSecondaryBackupTask> listClusterLogSecondaryBackupTasks(
            QueryLogSecondaryBackupTaskParam queryParam) {
        return queryClusterLogSecondaryBackupTaskList(queryParam);
    }

    @Override
    public List<LogSecondaryBackupTask> listTenantLogSecondaryBackupTask(
            QueryLogSecondaryBackupTaskParam queryParam) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDestination(Long clusterId, ObBackupStorageBaseInfo storageBaseInfo) {
        PhysicalSecondaryBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalSecondaryBackupOperator(clusterId);
        // Reads the existing "backup_backup_dest" setting and compares it with the requested
        // storage, so repeated calls with the same destination issue no write.
        boolean alreadySet = physicalBackupObOpsService.isBackupDestinationAlreadySet(clusterId, storageBaseInfo,
                "backup_backup_dest");
        // set destination only when it is not already set
        if (!alreadySet) {
            operator.setSecondaryBackupDestination(BackupStorageConverter.formatSimpleBackupStorage(
                    storageBaseInfo));
        }
    }

    @Override
    public void startClusterDataSecondaryBackupTask(Long clusterId, ObBackupStorageBaseInfo storageBaseInfo) {
        PhysicalSecondaryBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalSecondaryBackupOperator(clusterId);
        // The timeout applies only to this operator's start command, because setDestination builds
        // its own operator without it.
        operator.setTimeoutSeconds(propertyManager.getBackupCommandTimout());
        setDestination(clusterId, storageBaseInfo);
        operator.startDataSecondaryBackup();
    }

    @Override
    public void startClusterLogSecondaryBackupTask(
            Long clusterId, ObBackupStorageBaseInfo storageBaseInfo,
            List<UnifiedBackupScheduleConfig> scheduleConfigs) {
        PhysicalSecondaryBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalSecondaryBackupOperator(clusterId);
        // Performs the same destination check as setDestination, but writes through this operator
        // so that the following commands share it.
        boolean alreadySet = physicalBackupObOpsService.isBackupDestinationAlreadySet(clusterId, storageBaseInfo,
                "backup_backup_dest");
        if (!alreadySet) {
            operator.setSecondaryBackupDestination(BackupStorageConverter.formatSimpleBackupStorage(
                    storageBaseInfo));
        }
        // Only the first LOG entry is used and any further log configs are ignored. With none, the
        // destination may still have been written, but log replication is not started.
        Optional<UnifiedBackupScheduleConfig> firstLogConfig =
                scheduleConfigs.stream().filter(config -> config.getDataType() == ObDataType.LOG).findFirst();
        if (!firstLogConfig.isPresent()) {
            log.info("there is no log schedule config, so do not start log secondary backup.");
            return;
        }
        // ONCE_AN_HOUR sets a check period of 30 minutes (1800 seconds) and runs REAL_TIME mode.
        // Every other period runs SWITCH_PIECE mode and leaves the check period unchanged.
        LogSecondaryBackupPeriod period = LogSecondaryBackupPeriod.from(firstLogConfig.get().getScheduleMode());
        LogSecondaryBackupMode mode;
        if (period == LogSecondaryBackupPeriod.ONCE_AN_HOUR) {
            operator.setLogSecondaryBackupCheckPeriod(LogSecondaryBackupCheckPeriodOption.ofSecond(
                    TimeUnit.MINUTES.toSeconds(30)));
            mode = LogSecondaryBackupMode.REAL_TIME;
        } else {
            mode = LogSecondaryBackupMode.SWITCH_PIECE;
        }
        operator.startLogSecondaryBackup(mode);
    }

    @Override
    public void stopClusterLogSecondaryBackup(
            Long clusterId, LogSecondaryBackupPeriod logSecondaryBackupPeriod) {
        // Mirrors the mapping in startClusterLogSecondaryBackupTask so that stop targets the mode
        // that was started: ONCE_AN_HOUR gives REAL_TIME, anything else gives SWITCH_PIECE.
        LogSecondaryBackupMode mode;
        if (logSecondaryBackupPeriod == LogSecondaryBackupPeriod.ONCE_AN_HOUR) {
            mode = LogSecondaryBackupMode.REAL_TIME;
        } else {
            mode = LogSecondaryBackupMode.SWITCH_PIECE;
        }
        PhysicalSecondaryBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalSecondaryBackupOperator(clusterId);
        operator.stopLogSecondaryBackup(mode);
    }

    @Override
    public void clearSecondaryBackupDestination(Long clusterId) {
        PhysicalSecondaryBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalSecondaryBackupOperator(clusterId);
        // Clears the cluster's secondary destination through a login-user operator.
        operator.clearSecondaryBackupDestination();
    }

    @Override
    public boolean needToStartLogSecondaryBackup(Long clusterId) {
        PhysicalBackupOperator physicalBackupOperator =
                loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        // The sys tenant's newest frozen piece stands for the cluster's progress, and the
        // operator's max secondary piece id stands for what has already been copied.
        Optional<ObBackupPiece> maxFrozenBackupPiece =
                physicalBackupOperator.getTenantMaxFrozenBackupPiece(BackupConstants.SYS_TENANT_ID);
        PhysicalSecondaryBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalSecondaryBackupOperator(clusterId);
        Optional<Long> maxSecondaryBackupPieceId = operator.getMaxSecondaryBackupPieceId();
        // No frozen piece means nothing can be copied, so the answer is false even when replicated
        // pieces exist.
        if (!maxFrozenBackupPiece.isPresent()) {
            return false;
        }
        if (!maxSecondaryBackupPieceId.isPresent()) {
            // If nothing has been replicated yet, a frozen piece id above 0 is enough, so a frozen
            // id of 3 gives true.
            return maxFrozenBackupPiece.get().getBackupPieceId() > 0;
        }
        log.info("maxFrozenBackupPieceId={}, maxSecondaryBackupPieceId={}",
                maxFrozenBackupPiece.get().getBackupPieceId(),
                maxSecondaryBackupPieceId.get());
        // Returns true only when frozen pieces are ahead of the copy: frozen 5 with replicated 3
        // gives true, while 5 with 5 gives false.
        return maxFrozenBackupPiece.get().getBackupPieceId() > maxSecondaryBackupPieceId.get();
    }

    @Override
    public void stopDataSecondaryBackup(StrategyUpdateEnv strategyUpdateEnv) {
        // Stops data replication by clearing the cluster's secondary destination instead of
        // sending a stop command.
        clearSecondaryBackupDestination(strategyUpdateEnv.getObBackupObject().getClusterId());
    }

    @Override
    public void stopLogSecondaryBackup(StrategyUpdateEnv strategyUpdateEnv) {
        // Reads the old strategy, because the stop must match what that strategy had started.
        ObSecondaryBackupScheduleConfig scheduleConfig =
                strategyUpdateEnv.getOldStrategy().getObSecondaryBackupConfig()
                        .getScheduleConfig();
        // Only an enabled ONCE_AN_HOUR log schedule leads to a stop call, which stops REAL_TIME
        // mode. An enabled schedule with any other period sends no stop command here.
        if (scheduleConfig.getLogBackupScheduleEnabled() && scheduleConfig.getLogSecondaryBackupPeriod() ==
                LogSecondaryBackupPeriod.ONCE_AN_HOUR) {
            stopClusterLogSecondaryBackup(strategyUpdateEnv.getObBackupObject().getClusterId(),
                    scheduleConfig.getLogSecondaryBackupPeriod());
        }
    }

    private List<LogSecondaryBackupTask> queryClusterLogSecondaryBackupTaskList(
            QueryLogSecondaryBackupTaskParam queryParam) {
        // Listing goes through the system operator factory, unlike the commands above, which use
        // the login-user factory.
        final Long clusterId = queryParam.getObBackupObject().getClusterId();
        final PhysicalSecondaryBackupOperator operator =
                systemBackupObOperatorFactory.createPhysicalSecondaryBackupOperator(clusterId);
        final ObLogBackupTaskQueryParam obLogBackupTaskQueryParam = ObLogBackupTaskQueryParam.builder()
                .statusList(queryParam.getStatusList().stream().map(LogSecondaryBackupStatus::getValue).collect(
                        Collectors.toList()))
                .startTime(Optional.ofNullable(queryParam.getStartTime()).map(OffsetDateTime::toInstant).map(
                        Timestamp::from).orElse(null))
                .endTime(Optional.ofNullable(queryParam.getEndTime()).map(OffsetDateTime::toInstant).map(
                        Timestamp::from).orElse(null))
                .build();
        final List<ObLogSecondaryBackupTask> obTasks =
                operator.listClusterLogSecondaryBackupTasks(obLogBackupTaskQueryParam);
        log.debug("logSecondaryBackupTasks={}", obTasks);
        final ParameterOperator parameterOperator =
                systemObOperatorFactory.createParameterOperator(clusterId);
        // Reads the current destination once and applies it to every task. The first parameter row
        // supplies the value, and an empty or null result leaves the destination null.
        final List<ObParameter> obParameters =
                parameterOperator.getClusterParameter("backup_backup_dest");
        final String secondaryBackupDest =
                CollectionUtils.isEmpty(obParameters) ? null : obParameters.get(0).getValue();
        // Each raw task gets the cluster id before conversion, because toModel looks up cluster
        // metadata by that id. The destination is then set on each converted model.
        return obTasks.stream()
                .peek(task -> task.setClusterId(clusterId))
                .map(task -> toModel(task))
                .peek(task -> task.setBackupDest(secondaryBackupDest))
                .collect(Collectors.toList());
    }

    private LogSecondaryBackupTask toModel(ObLogSecondaryBackupTask obTask) {
        // Runs one metadata lookup per task, supplying the cluster's OB id, name and type.
        final ObClusterEntity clusterEntity = backupOcpMetaDaoManager.getClusterByClusterId(obTask.getClusterId());
        return LogSecondaryBackupTask.builder()
                .clusterId(obTask.getClusterId())
                .obClusterId(clusterEntity.getObClusterId())
                .clusterName(clusterEntity.getName())
                .clusterType(clusterEntity.getType())
                .obTenantId(obTask.getTenantId())
                .startTime(DateTimeConverters.utcConverter().fromTimestamp(obTask.getMinFirstTime()))
                .checkpoint(DateTimeConverters.utcConverter().fromTimestamp(obTask.getMaxNextTime()))
                .status(backupStrategyService.isSecondaryBackupEnabled(Long.valueOf(obTask.getClusterId()))
                        ? LogSecondaryBackupStatus.from(obTask.getStatus())
                        : LogSecondaryBackupStatus.STOPPED)
                .build();
    }
}
