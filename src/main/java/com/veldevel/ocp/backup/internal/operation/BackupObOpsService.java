/*
 * Wraps cluster-level operations for backup and restore: creating a backup database user in the
 * sys tenant, listing tenants and picking those whose restore data mode is REMOTE, setting and
 * reading cluster parameters, deleting leftover restore jobs, cancelling a failed restore, and
 * reading the sys-tenant time zone. Operators and accessors come from injected factories on each
 * call, so the class keeps no cluster connection state between calls. Several methods build on
 * others: the quick-restore lookups use getAllTenantsByCluster and getTenant, getParameter uses
 * getParameterList, and the converter uses getClusterTimeZone.
 */
package com.veldevel.ocp.backup.internal.operation;

import com.veldevel.backup.core.obsdk.model.TenantJobProgress;
import com.veldevel.backup.core.obsdk.operator.LogicalBackupOperator;
import com.veldevel.ocp.backup.enums.LogicalRestoreTaskStatus;
import com.veldevel.ocp.backup.internal.obsdk.BackupTaskAccessor;
import com.veldevel.ocp.backup.internal.obsdk.factory.BackupAccessorFactoryImpl;
import com.veldevel.ocp.backup.internal.obsdk.factory.LoginUserBackupObOperatorFactory;
import com.veldevel.ocp.backup.internal.obsdk.model.RestoreHistoryWrapperTask;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.utils.time.BackupOffsetDateTimeConverter;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.UserAccessor;
import com.veldevel.ocp.obsdk.accessor.user.model.ObUser;
import com.veldevel.ocp.obsdk.enums.DbPrivType;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.RestoreDataMode;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class BackupObOpsService {
    /**
     * User name created in the sys tenant; it is both the key for the existence check and the
     * grantee of the privilege.
     */
    private static final String BACKUP_USER = "backup";
    /**
     * Database on which the backup user is granted SELECT.
     */
    private static final String BACKUP_USER_PRIV_ON = "oceanbase";
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    private LoginUserBackupObOperatorFactory loginUserBackupObOperatorFactory;
    @Autowired
    private ObAccessorFactory obAccessorFactory;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    @Autowired
    private BackupAccessorFactoryImpl backupAccessorFactory;
    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;
    @Autowired
    private TenantDaoManager tenantDaoManager;

    /**
     * Makes sure the backup user exists in the cluster's sys tenant and holds SELECT on the
     * database above, so repeated calls end in the same state.
     */
    public void createBackupUserOnCluster(Long clusterId) {
        ObTenantEntity sysTenant = tenantDaoManager.getSysTenant(clusterId);
        UserAccessor accessor = obAccessorFactory.createObAccessor(sysTenant.getId()).user();
        // Existence is decided by an exact name match against every user the sys tenant lists.
        List<String> userList = accessor.listUsers().stream()
            .map(ObUser::getUserName)
            .collect(Collectors.toList());
        if (userList.contains(BACKUP_USER)) {
            log.info(String.format("backup user has been created on cluster %d", clusterId));
        } else {
            // The password from the strategy service is only used when the user is new; an
            // existing user's password is not changed.
            accessor.createUser(BACKUP_USER, backupStrategyService.getBackupUserPassword(clusterId));
        }
        // The grant runs on every call, including when the user already existed, so SELECT is
        // re-applied rather than skipped.
        accessor.grantDbPrivilege(BACKUP_USER, BACKUP_USER_PRIV_ON, Collections.singletonList(DbPrivType.SELECT));
        log.info(String.format("create backup user and grant on cluster %d", clusterId));
    }

    public List<ObTenant> getAllTenantsByCluster(Long clusterId) {
        TenantOperator tenantOperator = userObOperatorFactory.createTenantOperator(clusterId);
        return tenantOperator.listTenant();
    }

    public ObTenant getTenant(Long clusterId, Long tenantId) {
        TenantOperator tenantOperator = userObOperatorFactory.createTenantOperator(clusterId);
        return tenantOperator.getTenant(tenantId);
    }

    /**
     * True only when getTenant returns a tenant whose restore data mode is REMOTE; a null tenant
     * yields false, and comparing from the constant side also gives false for a null mode.
     */
    public boolean isQuickRestoreTenant(Long clusterId, Long tenantId) {
        ObTenant obTenant = getTenant(clusterId, tenantId);
        return obTenant != null && RestoreDataMode.REMOTE.equals(obTenant.getRestoreDataMode());
    }

    public List<ObTenant> getQuickRestoreTenantsByCluster(Long clusterId) {
        List<ObTenant> obTenants = getAllTenantsByCluster(clusterId);
        return obTenants.stream()
            .filter(obTenant -> RestoreDataMode.REMOTE.equals(obTenant.getRestoreDataMode()))
            .collect(Collectors.toList());
    }

    /**
     * Maps each cluster id to its tenant ids in REMOTE restore data mode; an exception on any
     * cluster propagates and the partial map is lost. For input [1, 2], where cluster 1 has
     * quick-restore tenants 1001 and 1002 and cluster 2 has none, the result is {1=[1001, 1002],
     * 2=[]}.
     */
    public Map<Long, List<Long>> getQuickRestoreObTenantIdMap(List<Long> clusterIds) {
        // Null or empty input returns an immutable empty map rather than a new HashMap, so callers
        // must not add to it.
        if (CollectionUtils.isEmpty(clusterIds)) {
            return Collections.emptyMap();
        }
        Map<Long, List<Long>> obTenantsMap = new HashMap<>(clusterIds.size());
        for (Long clusterId : clusterIds) {
            List<Long> obTenantIds = getQuickRestoreTenantsByCluster(clusterId).stream()
                .map(ObTenant::getTenantId)
                .collect(Collectors.toList());
            obTenantsMap.put(clusterId, obTenantIds);
        }
        return obTenantsMap;
    }

    /**
     * Same mapping as getQuickRestoreObTenantIdMap, except that a cluster whose lookup throws is
     * logged and skipped instead of aborting the whole call.
     */
    public Map<Long, List<Long>> getQuickRestoreObTenantIdMapWithoutException(List<Long> clusterIds) {
        if (CollectionUtils.isEmpty(clusterIds)) {
            return Collections.emptyMap();
        }
        Map<Long, List<Long>> obTenantsMap = new HashMap<>(clusterIds.size());
        for (Long clusterId : clusterIds) {
            try {
                List<Long> obTenantIds = getQuickRestoreTenantsByCluster(clusterId).stream()
                    .map(ObTenant::getTenantId)
                    .collect(Collectors.toList());
                obTenantsMap.put(clusterId, obTenantIds);
            } catch (Exception e) {
                // The failed cluster gets no key at all; with clusters [1, 2] and cluster 2
                // throwing, the result holds only key 1, which callers can tell apart from an
                // empty list.
                log.error("get quick restore tenants by cluster {} failed", clusterId, e);
            }
        }
        return obTenantsMap;
    }

    public void alterRestoreConcurrency(Long clusterId) {
        ParameterOperator parameterOperator = userObOperatorFactory.createParameterOperator(clusterId);
        // Sets the parameter cluster-wide through the user-level parameter operator, overwriting
        // any earlier value.
        parameterOperator.setClusterParameter("restore_concurrency", 512L);
    }

    /**
     * Deletes every restore job the logical backup operator reports for this tenant name and OCP
     * job id, logging each job id; when none are found nothing is deleted.
     */
    public void cleanDataRestoreDirtyData(Long clusterId, String tenantName, Long ocpJobId) {
        LogicalBackupOperator backupOperator = loginUserBackupObOperatorFactory.createLogicalBackupOperator(
            clusterId);
        List<TenantJobProgress> restoreJobList = backupOperator.getRestoreJobList(tenantName, ocpJobId);
        if (CollectionUtils.isEmpty(restoreJobList)) {
            return;
        }
        restoreJobList.forEach(restoreJob -> {
            backupOperator.deleteDirtyRestoreJob(restoreJob.getJobId());
            log.info("delete restore job_id={}", restoreJob.getJobId());
        });
    }

    /**
     * Looks up the job in the restore history table through an accessor built from the backup
     * object's strategy; the job must exist and its status must equal LOGICAL_FAIL, otherwise an
     * UnexpectedException is thrown and no cancel is sent.
     */
    public void cancelRestoreTask(OcpBackupObject ocpBackupObject, Long restoreJobId) {
        BackupTaskAccessor backupTaskAccessor =
            backupAccessorFactory.createTaskAccessorFromOcpBackupObjectWithStrategy(ocpBackupObject);
        // The query filters on the single job_id, and only the first returned row is examined
        // below.
        List<RestoreHistoryWrapperTask> restoreHistoryTask = backupTaskAccessor
            .getRestoreHistoryTask(String.format("SELECT job_id,job_type,job_create_time,job_finish_time,"
                + "backup_cluster_name,backup_tenant_name,restore_cluster_name,restore_tenant_name,restore_uri,"
                + "major_version,restore_end_time,restore_server,checkpoint,status,error_msg "
                + "FROM oceanbase_restore_history WHERE job_id = %d", restoreJobId));
        if (CollectionUtils.isEmpty(restoreHistoryTask)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_JOB_ID_IS_INVALID, restoreJobId);
        }
        if (!StringUtils.equals(restoreHistoryTask.get(0).getRestoreInfo().getStatus(),
            LogicalRestoreTaskStatus.LOGICAL_FAIL.getValue())) {
            // The error carries the job's actual status so the caller can see why the cancel was
            // refused.
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_JOB_ID_CANNOT_BE_CANCELED,
                restoreJobId, restoreHistoryTask.get(0).getRestoreInfo().getStatus());
        }
        backupTaskAccessor.cancelRestoreTask(restoreJobId);

    }

    /**
     * Reads the sys tenant's time zone through the system-level cluster operator and logs it
     * before returning.
     */
    public ZoneId getClusterTimeZone(Long clusterId) {
        ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterId);
        ZoneId zoneId = clusterOperator.getSystemTenantTimeZone();
        log.info("systemTenantZoneId={}", zoneId);
        return zoneId;
    }

    /**
     * Builds a new converter bound to the cluster's sys-tenant zone; nothing is cached, so each
     * call queries the cluster again.
     */
    public BackupOffsetDateTimeConverter getClusterOffsetDateTimeConverter(Long clusterId) {
        ZoneId systemZoneId = getClusterTimeZone(clusterId);
        return new BackupOffsetDateTimeConverter(systemZoneId);
    }

    /**
     * Returns the operator's list unchanged; getParameter below treats an empty list as a missing
     * parameter.
     */
    public List<ObParameter> getParameterList(Long clusterId, String parameterName) {
        ParameterOperator operator = userObOperatorFactory.createParameterOperator(clusterId);
        return operator.getClusterParameter(parameterName);
    }

    /**
     * Returns the value of the first entry only and ignores any further entries; a null or empty
     * list raises OB_CLUSTER_PARAMETER_NOT_FOUND naming the parameter.
     */
    public String getParameter(Long clusterId, String parameterName) {
        List<ObParameter> parameterList = getParameterList(clusterId, parameterName);
        if (CollectionUtils.isEmpty(parameterList)) {
            throw new UnexpectedException(ErrorCodes.OB_CLUSTER_PARAMETER_NOT_FOUND, parameterName);
        }
        return parameterList.get(0).getValue();
    }
}
