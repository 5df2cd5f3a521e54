package com.veldevel.ocp.backup.internal.helper;

import com.veldevel.backup.core.enums.RestoreObjectType;
import com.veldevel.backup.core.obsdk.model.ObTableHistory;
import com.veldevel.backup.core.obsdk.operator.BackupObOperator;
import com.veldevel.backup.core.obsdk.param.ObTenantObjectQueryParam;
import com.veldevel.ocp.backup.internal.obsdk.factory.LoginUserBackupObOperatorFactory;
import com.veldevel.ocp.backup.model.TableRestoreObject;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.response.TargetSchemaCheckResult;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TableRestoreHelper extends AbstractTableRestoreHelper implements IRestoreHelper {
    @Autowired
    private LoginUserBackupObOperatorFactory loginUserBackupObOperatorFactory;

    @Override
    public RestoreObjectType type() {
        return RestoreObjectType.TABLE;
    }

    @Override
    public TargetSchemaCheckResult checkSchemaWithResult(RestoreOnlineTenantRequiredParam param) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getBackupClusterId());
        // The version gate reads the cluster found by the backup cluster id, not the restore
        // cluster, so a pre-4.0 backup skips the table lookup entirely.
        if (ObSdkUtils.versionBefore(cluster.getObVersion(), "4.0.0.0")) {
            return TargetSchemaCheckResult.success();
        }

        // The tenant is resolved by the restore tenant info id, but its tables are listed through
        // an operator built for the restore cluster id.
        ObTenantEntity targetTenant =
                backupOcpMetaDaoManager.getTenantByTenantId(param.getRestoreTenantInfoParam().getId());
        ObTenantObjectQueryParam objectQueryParam = ObTenantObjectQueryParam.builder()
                .tenantName(targetTenant.getName())
                .build();
        BackupObOperator backupObOperator =
                loginUserBackupObOperatorFactory.createBackupObOperator(param.getRestoreClusterId());
        List<ObTableHistory> tables = backupObOperator.mysqlObjectOperator()
                .listTenantTables(objectQueryParam);
        // Builds database name to table name set, e.g. rows db1.t1, db1.t2, db2.t1 become {db1:
        // {t1, t2}, db2: {t1}}; duplicate table rows collapse in the set.
        Map<String, Set<String>> tableNameSet = tables.stream().collect(Collectors.groupingBy(
                ObTableHistory::getDatabaseName, Collectors.collectingAndThen(Collectors.toList(),
                        o -> o.stream().map(ObTableHistory::getTableName)
                                .collect(Collectors.toSet()))));
        List<TableRestoreObject> exists = new ArrayList<>();
        for (TableRestoreObject tableRestoreObject : param.getTableRestoreObjects()) {
            String targetDatabase = tableRestoreObject.getTargetDatabase();
            // Entries whose target database is not present skip both the blank-name checks and the
            // conflict check, so blank names pass for new databases.
            if (tableNameSet.containsKey(targetDatabase)) {
                String sourceTable = tableRestoreObject.getSourceTable();
                String targetTable = tableRestoreObject.getTargetTable();
                ExceptionUtils.require(StringUtils.isNoneBlank(sourceTable),
                        ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "sourceTable");
                ExceptionUtils.require(StringUtils.isNoneBlank(targetTable),
                        ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "targetTable");
                // A conflict is an existing table with the same target name in the target
                // database; with the map above, target db1.t2 conflicts while db1.t3 does not.
                if (tableNameSet.get(targetDatabase).contains(targetTable)) {
                    exists.add(tableRestoreObject);
                }
            }
        }
        // All conflicting entries are collected and returned together rather than stopping at the
        // first one.
        if (CollectionUtils.isNotEmpty(exists)) {
            return TargetSchemaCheckResult.builder().result(false).checkFailedList(exists).build();
        }
        return TargetSchemaCheckResult.success();
    }

    @Override
    public void check(RestoreOnlineTenantRequiredParam param) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getBackupClusterId());
        // Pre-4.0 runs only the base check and tenant-not-exists; the 4.x branch runs tenant,
        // parameter and schema checks after the base check, in that order.
        if (ObSdkUtils.versionBefore(cluster.getObVersion(), "4.0.0.0")) {
            super.check(param);
            super.checkTenantNotExists(param);
        } else {
            super.check(param);
            super.checkTenant(param);
            super.checkParam(param);
            super.checkSchema(param);
        }
    }

    @Override
    public void check(RestoreOnlineTenantRequiredParam param, OcpBackupStrategy backupStrategy) {
        // Same branching as check(param); the only difference is that the base check also receives
        // the backup strategy.
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getBackupClusterId());
        if (ObSdkUtils.versionBefore(cluster.getObVersion(), "4.0.0.0")) {
            super.check(param, backupStrategy);
            super.checkTenantNotExists(param);
        } else {
            super.check(param, backupStrategy);
            super.checkTenant(param);
            super.checkParam(param);
            super.checkSchema(param);
        }
    }
}
