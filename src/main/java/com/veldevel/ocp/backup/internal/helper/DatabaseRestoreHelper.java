/*
 * Validates restoring whole databases into an existing tenant. Returning DATABASE from type
 * selects database-specific error codes, and the schema check rejects target database names that
 * already exist in the target tenant. Both check overloads run the inherited base checks and then
 * checkParam, checkTenant and checkSchema, in that order.
 */
package com.veldevel.ocp.backup.internal.helper;

import com.veldevel.backup.core.enums.RestoreObjectType;
import com.veldevel.backup.core.obsdk.model.ObDatabaseHistory;
import com.veldevel.backup.core.obsdk.operator.BackupObOperator;
import com.veldevel.backup.core.obsdk.param.ObTenantObjectQueryParam;
import com.veldevel.ocp.backup.internal.obsdk.factory.LoginUserBackupObOperatorFactory;
import com.veldevel.ocp.backup.model.TableRestoreObject;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.response.TargetSchemaCheckResult;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DatabaseRestoreHelper extends AbstractTableRestoreHelper implements IRestoreHelper {

    @Autowired
    private LoginUserBackupObOperatorFactory loginUserBackupObOperatorFactory;

    @Override
    public RestoreObjectType type() {
        return RestoreObjectType.DATABASE;
    }

    @Override
    public TargetSchemaCheckResult checkSchemaWithResult(RestoreOnlineTenantRequiredParam param) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getBackupClusterId());
        if (ObSdkUtils.versionBefore(cluster.getObVersion(), "4.0.0.0")) {
            return TargetSchemaCheckResult.success();
        }

        // Not null-checked here; this relies on checkTenant having confirmed that the tenant
        // exists before checkSchema calls in.
        ObTenantEntity targetTenant =
                backupOcpMetaDaoManager.getTenantByTenantId(param.getRestoreTenantInfoParam().getId());
        ObTenantObjectQueryParam objectQueryParam = ObTenantObjectQueryParam.builder()
                .tenantName(targetTenant.getName())
                .build();
        BackupObOperator backupObOperator =
                loginUserBackupObOperatorFactory.createBackupObOperator(param.getRestoreClusterId());
        List<ObDatabaseHistory> databaseList =
                backupObOperator.mysqlObjectOperator().listTenantDatabases(objectQueryParam);
        Set<String> databaseNameSet =
                databaseList.stream().map(ObDatabaseHistory::getDatabaseName).collect(Collectors.toSet());
        List<TableRestoreObject> exists = new ArrayList<>();
        for (TableRestoreObject tableRestoreObject : param.getTableRestoreObjects()) {
            if (databaseNameSet.contains(tableRestoreObject.getTargetDatabase())) {
                exists.add(tableRestoreObject);
            }
        }
        if (CollectionUtils.isNotEmpty(exists)) {
            return TargetSchemaCheckResult.builder().result(false).checkFailedList(exists).build();
        }
        return TargetSchemaCheckResult.success();
    }

    @Override
    public void check(RestoreOnlineTenantRequiredParam param) {
        // Order matters: checkParam rejects a null or empty object list and checkTenant confirms
        // the target tenant, and checkSchemaWithResult depends on both when it iterates the
        // objects and reads the tenant name.
        super.check(param);
        super.checkParam(param);
        super.checkTenant(param);
        super.checkSchema(param);
    }

    @Override
    public void check(RestoreOnlineTenantRequiredParam param, OcpBackupStrategy backupStrategy) {
        // Same sequence as the single-argument form, except that the object storage check also
        // receives the backup strategy.
        super.check(param, backupStrategy);
        super.checkParam(param);
        super.checkTenant(param);
        super.checkSchema(param);
    }

}
