package com.veldevel.ocp.backup;

import com.veldevel.backup.core.obsdk.operator.BackupObOperator;
import com.veldevel.backup.core.obsdk.operator.LogicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalSecondaryBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalTenantWithSysBackupOperator;
import com.veldevel.backup.core.obsdk.operator.object.MysqlObjectOperator;

/**
 * Builds the operators that run backup and restore statements on a cluster through its sys
 * tenant.
 */
public interface BackupObOperatorFactory {

    BackupObOperator createBackupObOperator(Long clusterId);

    LogicalBackupOperator createLogicalBackupOperator(Long clusterId);

    PhysicalBackupOperator createPhysicalBackupOperator(Long clusterId);

    PhysicalSecondaryBackupOperator createPhysicalSecondaryBackupOperator(Long clusterId);

    /**
     * An operator for the statements the sys tenant runs on behalf of the named tenant.
     */
    PhysicalTenantWithSysBackupOperator createPhysicalTenantBackupOperator(Long clusterId, String tenantName);

    MysqlObjectOperator createMysqlObjectOperator(Long clusterId);
}
