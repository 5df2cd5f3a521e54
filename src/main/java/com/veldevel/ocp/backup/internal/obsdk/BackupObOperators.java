/*
 * Hands out a BackupObOperator bundle for sys-tenant connection properties. The bundle holds
 * logical, physical, tenant-with-sys, secondary and MySQL object operators, all built on one
 * connect template. A cached bundle is reused only while the connector for the same properties
 * reports active or alive. Otherwise a fresh bundle is built and replaces the cache entry.
 * Validation runs first, so invalid or non-sys properties never reach the cache.
 */
package com.veldevel.ocp.backup.internal.obsdk;

import com.veldevel.backup.core.facade.BackupObOperatorFactory;
import com.veldevel.backup.core.obsdk.operator.BackupObOperator;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnector;
import com.veldevel.ocp.obsdk.connector.ObConnectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class BackupObOperators {

    private static final BackupObOperatorHolder holder = new BackupObOperatorHolder();

    private BackupObOperators() {}

    private static void validate(ConnectProperties connectProperties) {
        Validate.notNull(connectProperties, "The input connectProperties is null.");
        connectProperties.validate();
        // The comparison ignores case, so "SYS" passes, while a null tenant name fails because it
        // never equals "sys".
        Validate.isTrue(StringUtils.equalsIgnoreCase("sys", connectProperties.getTenantName()),
                "Tenant 'sys' is required.");
    }


    public static BackupObOperator newBackupObOperator(ConnectProperties connectProperties) {
        validate(connectProperties);

        BackupObOperator obOperator = holder.get(connectProperties);
        if (obOperator != null) {
            // The connector is looked up only on a cache hit. If it is neither active nor alive,
            // control falls through and the stale bundle is rebuilt.
            ObConnector obConnector = ObConnectors.getObConnector(connectProperties);
            // check state if active or alive
            if (obConnector.isActive() || obConnector.isAlive()) {
                return obOperator;
            }
        }

        // All five operators receive this single template instance.
        ObBackupConnectTemplate connectTemplate = new ObBackupConnectTemplate(connectProperties);
        obOperator = BackupObOperator.builder()
                .logicalBackupOperator(BackupObOperatorFactory.newLogicalBackupOperator(connectTemplate))
                .physicalBackupOperator(
                        BackupObOperatorFactory.newPhysicalBackupOperator(connectTemplate))
                .physicalTenantWithSysBackupOperator(BackupObOperatorFactory.newPhysicalTenantWithSysBackupOperator(
                        connectTemplate))
                .physicalSecondaryBackupOperator(BackupObOperatorFactory.newPhysicalSecondaryBackupOperator(
                        connectTemplate))
                .mysqlObjectOperator(BackupObOperatorFactory.newMysqlObjectOOperator(connectTemplate))
                .build();
        holder.put(connectProperties, obOperator);
        return obOperator;
    }
}
