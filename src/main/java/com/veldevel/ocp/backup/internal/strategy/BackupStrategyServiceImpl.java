/*
 * Reads backup strategy rows from the strategy DAO and returns them either as raw entities or as
 * OcpBackupStrategy DTOs through the conversion service. Every query is built as an example whose
 * criteria pin the purpose type, to BACKUP in all but one place and to SECONDARY_BACKUP in that
 * one, and most narrow it further by cluster, tenant, dimension or backup mode. Single-strategy
 * lookups take the first matching row or null, and the nullSafe variants turn a null into an
 * UnexpectedException. The "online" listings drop rows whose cluster no longer exists according to
 * the meta DAO manager. The config-name and password helpers build on the cluster strategy's
 * service config name.
 */
package com.veldevel.ocp.backup.internal.strategy;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.BackupStrategyService;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupStrategyEntityExample;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.agent.BackupRestoreAgentService;
import com.veldevel.ocp.backup.internal.configuration.BackupDataConfiguration;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupStrategyDao;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.BackupRestoreAgentServiceInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class BackupStrategyServiceImpl implements BackupStrategyService {

    @Autowired
    private OcpBackupStrategyDao ocpBackupStrategyDao;
    @Autowired
    private BackupModelConvertService backupModelConvertService;
    @Autowired
    private BackupRestoreAgentService backupRestoreService;
    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;
    @Autowired
    private BackupDataConfiguration backupDataConfiguration;


    public int deleteByStrategyId(Long strategyId) {
        return ocpBackupStrategyDao.deleteByPrimaryKey(strategyId);
    }

    public int updateByPrimaryKeySelective(OcpBackupStrategyEntity record) {
        return ocpBackupStrategyDao.updateByPrimaryKeySelective(record);
    }

    /**
     * Wraps the two ids in an ObBackupObject and makes the same tenant-or-cluster choice as
     * getStrategy, throwing BACKUP_STRATEGY_NO_EXISTED when that lookup yields null.
     */
    public OcpBackupStrategy nullSafeGetStrategy(Long clusterId, Long tenantId) {
        return nullSafeGetStrategy(new ObBackupObject(clusterId, tenantId));
    }

    /**
     * Fails with BACKUP_STRATEGY_NO_EXISTED and the object's error string when getStrategy returns
     * null, so callers never receive null from here.
     */
    public OcpBackupStrategy nullSafeGetStrategy(ObBackupObject obBackupObject) {
        OcpBackupStrategy backupStrategy = getStrategy(obBackupObject);
        return Optional.ofNullable(backupStrategy)
                .orElseThrow(() -> new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_NO_EXISTED,
                        obBackupObject.toErrorString()));
    }

    /**
     * Same as nullSafeGetStrategy but goes through getPriorityStrategy, so a tenant object with no
     * tenant row still succeeds if its cluster has one.
     */
    @Override
    public OcpBackupStrategy nullSafeGetPriorityStrategy(ObBackupObject obBackupObject) {
        OcpBackupStrategy backupStrategy = getPriorityStrategy(obBackupObject);
        return Optional.ofNullable(backupStrategy)
                .orElseThrow(() -> new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_NO_EXISTED,
                        obBackupObject.toErrorString()));
    }

    /**
     * Looks up the cluster-dimension BACKUP row; what comes back for a missing row depends on how
     * the converter handles a null entity.
     */
    public OcpBackupStrategy getClusterStrategy(Long clusterId) {
        OcpBackupStrategyEntity strategyEntity = getClusterStrategyEntityOrReturnNull(clusterId);
        return backupModelConvertService.convertToOcpBackupStrategyFromEntity(strategyEntity);
    }

    public OcpBackupStrategy getTenantStrategy(Long tenantId) {
        OcpBackupStrategyEntity strategyEntity = getTenantStrategyEntityOrReturnNull(tenantId);
        return backupModelConvertService.convertToOcpBackupStrategyFromEntity(strategyEntity);
    }

    /**
     * Uses the tenant row only when the object is tenant-dimension and carries a tenant id; e.g.
     * dimension TENANT with tenantId null falls through to the cluster lookup. Unlike
     * getPriorityStrategy there is no retry: a tenant object with an id gets whatever the tenant
     * lookup returns, even when the cluster has a strategy.
     */
    public OcpBackupStrategy getStrategy(ObBackupObject obBackupObject) {
        if (BackupDimension.TENANT == obBackupObject.getBackupDimension() && ObjectUtils.isNotEmpty(
                obBackupObject.getTenantId())) {
            return getTenantStrategy(obBackupObject.getTenantId());
        }
        return getClusterStrategy(obBackupObject.getClusterId());
    }

    /**
     * For tenant-dimension objects the tenant strategy wins and the cluster strategy is used only
     * when it is null. Because orElse takes an already computed value, the cluster query runs on
     * every tenant call, even when a tenant row exists. The tenant id is not checked for emptiness
     * here, unlike in getStrategy.
     */
    public OcpBackupStrategy getPriorityStrategy(ObBackupObject obBackupObject) {
        if (BackupDimension.TENANT == obBackupObject.getBackupDimension()) {
            return Optional.ofNullable(getTenantStrategy(obBackupObject.getTenantId()))
                    .orElse(getClusterStrategy(obBackupObject.getClusterId()));
        }
        return getClusterStrategy(obBackupObject.getClusterId());
    }

    /**
     * Converts every BACKUP row of the cluster, cluster- and tenant-dimension alike.
     */
    public List<OcpBackupStrategy> getStrategyList(Long clusterId) {
        return getStrategyEntityList(clusterId).stream()
                .map(backupModelConvertService::convertToOcpBackupStrategyFromEntity)
                .collect(Collectors.toList());
    }

    /**
     * Only the tenant-dimension BACKUP rows of the cluster, each converted to a DTO.
     */
    public List<OcpBackupStrategy> getTenantStrategyList(Long clusterId) {
        return getTenantStrategyEntityList(clusterId).stream()
                .map(backupModelConvertService::convertToOcpBackupStrategyFromEntity)
                .collect(Collectors.toList());
    }

    /**
     * True only when a SECONDARY_BACKUP row exists for the cluster and its schedule flag is set; a
     * missing row gives false.
     */
    public boolean isSecondaryBackupEnabled(Long clusterId) {
        OcpBackupStrategyEntity strategy = getSecondaryStrategyEntityOrReturnNull(clusterId);
        return ObjectUtils.isNotEmpty(strategy) && strategy.getIsBackupScheduleEnabled();
    }

    /**
     * No dimension filter, so cluster-level and tenant-level rows are both returned.
     */
    public List<OcpBackupStrategyEntity> getStrategyEntityList(Long clusterId) {
        OcpBackupStrategyEntityExample entityExample = new OcpBackupStrategyEntityExample();
        entityExample.createCriteria().andClusterIdEqualTo(clusterId)
                .andTypeEqualTo(BackupPurposeType.BACKUP.getValue());
        return ocpBackupStrategyDao.selectByExample(entityExample);
    }

    public List<OcpBackupStrategyEntity> getTenantStrategyEntityList(Long clusterId) {
        OcpBackupStrategyEntityExample entityExample = new OcpBackupStrategyEntityExample();
        entityExample.createCriteria().andClusterIdEqualTo(clusterId)
                .andBackupDimensionEqualTo(BackupDimension.TENANT.name())
                .andTypeEqualTo(BackupPurposeType.BACKUP.getValue());
        return ocpBackupStrategyDao.selectByExample(entityExample);
    }

    /**
     * Returns the first row in DAO order when several match, and null on an empty or null result,
     * since Spring's CollectionUtils.isEmpty treats null as empty.
     */
    public OcpBackupStrategyEntity getClusterStrategyEntityOrReturnNull(Long clusterId) {
        OcpBackupStrategyEntityExample entityExample = new OcpBackupStrategyEntityExample();
        entityExample.createCriteria().andClusterIdEqualTo(clusterId)
                .andBackupDimensionEqualTo(BackupDimension.CLUSTER.name())
                .andTypeEqualTo(BackupPurposeType.BACKUP.getValue());
        List<OcpBackupStrategyEntity> strategyEntities = ocpBackupStrategyDao.selectByExample(entityExample);
        return CollectionUtils.isEmpty(strategyEntities) ? null : strategyEntities.get(0);
    }

    /**
     * Filters by tenant id alone, not by cluster id, together with TENANT dimension and BACKUP
     * purpose; same first-row-or-null rule.
     */
    public OcpBackupStrategyEntity getTenantStrategyEntityOrReturnNull(Long tenantId) {
        OcpBackupStrategyEntityExample entityExample = new OcpBackupStrategyEntityExample();
        entityExample.createCriteria().andTenantIdEqualTo(tenantId)
                .andBackupDimensionEqualTo(BackupDimension.TENANT.name())
                .andTypeEqualTo(BackupPurposeType.BACKUP.getValue());
        List<OcpBackupStrategyEntity> strategyEntities = ocpBackupStrategyDao.selectByExample(entityExample);
        return CollectionUtils.isEmpty(strategyEntities) ? null : strategyEntities.get(0);
    }

    /**
     * The only query in this class on SECONDARY_BACKUP purpose; it has no dimension filter and
     * returns the first row or null.
     */
    private OcpBackupStrategyEntity getSecondaryStrategyEntityOrReturnNull(Long clusterId) {
        OcpBackupStrategyEntityExample entityExample = new OcpBackupStrategyEntityExample();
        entityExample.createCriteria().andClusterIdEqualTo(clusterId)
                .andTypeEqualTo(BackupPurposeType.SECONDARY_BACKUP.getValue());
        List<OcpBackupStrategyEntity> strategyEntities = ocpBackupStrategyDao.selectByExample(entityExample);
        return CollectionUtils.isEmpty(strategyEntities) ? null : strategyEntities.get(0);
    }

    /**
     * Resolves the service by id, then keeps the online logical strategies whose service config
     * name equals the service's name; physical strategies and those of missing clusters are never
     * returned here.
     */
    public List<OcpBackupStrategy> listStrategiesByServiceId(Long serviceId) {
        BackupRestoreAgentServiceInfo service = backupRestoreService.getBackupServiceInfoById(serviceId);
        return listAllOnlineLogicalStrategies().stream()
                .filter(strategy -> StringUtils.equals(strategy.getServiceConfigName(), service.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Throws BACKUP_STRATEGY_NO_EXISTED both when the cluster has no cluster-dimension row and
     * when that row's service config name is null, since Optional.map turns a null result into an
     * empty Optional.
     */
    public String getBackupRestoreServiceName(Long clusterId) {
        OcpBackupStrategyEntity strategyEntity = getClusterStrategyEntityOrReturnNull(clusterId);
        return Optional.ofNullable(strategyEntity).map(OcpBackupStrategyEntity::getServiceConfigName)
                .orElseThrow(() -> new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_NO_EXISTED,
                        "clusterId=" + clusterId));
    }

    /**
     * Also rejects an empty name, which getBackupRestoreServiceName lets through, then fills the
     * shared configNameFormat constant with the name and the BACKUP agent type value.
     */
    @Override
    public String getBackupConfigName(Long clusterId) {
        String agentConfigName = getBackupRestoreServiceName(clusterId);
        if (StringUtils.isEmpty(agentConfigName)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_NO_EXISTED, "clusterId=" + clusterId);
        }
        return String.format(BackupConstants.configNameFormat, agentConfigName, AgentType.BACKUP.getValue());
    }

    /**
     * The object is built from the cluster id alone and checked with hasStrategy; with a strategy
     * the password is read through the backup service's meta config name, otherwise the default
     * from the agent config templates is returned.
     */
    @Override
    public String getBackupUserPassword(Long clusterId) {
        ObBackupObject obBackupObject = new ObBackupObject(clusterId);
        if (hasStrategy(obBackupObject)) {
            String metaConfigName = getBackupConfigName(clusterId);
            return backupRestoreService.getBackupUserPasswordFromMetaConfigName(metaConfigName);
        } else {
            return backupDataConfiguration.getAgentConfigTemplates().getBackupUserDefaultPassword();
        }
    }

    /**
     * Calls isClusterExist once per row, so the cost grows with the number of strategy rows; rows
     * of missing clusters are dropped before conversion.
     */
    public List<OcpBackupStrategy> listAllOnlineStrategies() {
        OcpBackupStrategyEntityExample entityExample = new OcpBackupStrategyEntityExample();
        entityExample.createCriteria().andTypeEqualTo(BackupPurposeType.BACKUP.getValue());
        return ocpBackupStrategyDao.selectByExample(entityExample).stream()
                .filter(strategy -> backupOcpMetaDaoManager.isClusterExist(strategy.getClusterId()))
                .map(backupModelConvertService::convertToOcpBackupStrategyFromEntity)
                .collect(Collectors.toList());
    }

    /**
     * Same BACKUP rows as listAllOnlineStrategies but without the cluster existence check.
     */
    public List<OcpBackupStrategy> listAllStrategiesIncludingOfflineClusters() {
        OcpBackupStrategyEntityExample entityExample = new OcpBackupStrategyEntityExample();
        entityExample.createCriteria().andTypeEqualTo(BackupPurposeType.BACKUP.getValue());
        return ocpBackupStrategyDao.selectByExample(entityExample).stream()
                .map(backupModelConvertService::convertToOcpBackupStrategyFromEntity)
                .collect(Collectors.toList());
    }

    public List<OcpBackupStrategy> listAllOnlineLogicalStrategies() {
        return listOnlineStrategiesByBackupMode(BackupMode.LOGICAL_BACKUP);
    }

    public List<OcpBackupStrategy> listAllOnlinePhysicalStrategies() {
        return listOnlineStrategiesByBackupMode(BackupMode.PHYSICAL_BACKUP);
    }

    /**
     * Filters by the mode's stored value and BACKUP purpose, then drops rows whose cluster is
     * gone, the same way listAllOnlineStrategies does.
     */
    private List<OcpBackupStrategy> listOnlineStrategiesByBackupMode(BackupMode backupMode) {
        OcpBackupStrategyEntityExample entityExample = new OcpBackupStrategyEntityExample();
        entityExample.createCriteria()
                .andBackupModeEqualTo(backupMode.getValue())
                .andTypeEqualTo(BackupPurposeType.BACKUP.getValue());
        return ocpBackupStrategyDao.selectByExample(entityExample)
                .stream()
                .filter(strategy -> backupOcpMetaDaoManager.isClusterExist(strategy.getClusterId()))
                .map(backupModelConvertService::convertToOcpBackupStrategyFromEntity)
                .collect(Collectors.toList());
    }

    /**
     * Exact negation of hasStrategy; a null cluster id counts as no strategy without any query.
     */
    public boolean noStrategy(ObBackupObject obBackupObject) {
        return obBackupObject.getClusterId() == null ||
                getStrategy(obBackupObject) == null;
    }

    /**
     * Short-circuits on a null cluster id so getStrategy never runs with it.
     */
    public boolean hasStrategy(ObBackupObject obBackupObject) {
        return obBackupObject.getClusterId() != null &&
                getStrategy(obBackupObject) != null;
    }

    /**
     * Compares enums by identity; a null strategy, or one whose mode is null, gives false.
     */
    @Override
    public boolean isMatchWithBackupMode(ObBackupObject obBackupObject, BackupMode backupMode) {
        OcpBackupStrategy strategy = getStrategy(obBackupObject);
        return strategy != null && strategy.getBackupMode() == backupMode;
    }

    public boolean isPhysicalStrategy(ObBackupObject obBackupObject) {
        return isMatchWithBackupMode(obBackupObject, BackupMode.PHYSICAL_BACKUP);
    }

    public boolean isLogicalStrategy(ObBackupObject obBackupObject) {
        return isMatchWithBackupMode(obBackupObject, BackupMode.LOGICAL_BACKUP);
    }
}
