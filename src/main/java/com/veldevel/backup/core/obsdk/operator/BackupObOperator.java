/*
 * Groups the logical, physical, tenant-with-sys, secondary and MySQL object operators of one
 * cluster connection into a single value built through the builder, with fluent getters named like
 * the fields.
 */
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.obsdk.operator.object.MysqlObjectOperator;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The backup operators of one cluster connection, built together on the same template.
 */
@Getter
@Builder
@Accessors(fluent = true)
public class BackupObOperator {

    private final LogicalBackupOperator logicalBackupOperator;

    private final PhysicalBackupOperator physicalBackupOperator;

    private final PhysicalTenantWithSysBackupOperator physicalTenantWithSysBackupOperator;

    private final PhysicalSecondaryBackupOperator physicalSecondaryBackupOperator;

    private final MysqlObjectOperator mysqlObjectOperator;
}
