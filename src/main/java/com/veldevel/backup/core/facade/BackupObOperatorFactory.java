/*
 * Turns a sys-tenant JDBC template into one of several backup operators. Each factory method
 * passes the template through validate first, so a null template throws NullPointerException
 * before any operator is built. Two methods return Mysql-prefixed implementations under a more
 * general declared type.
 */
package com.veldevel.backup.core.facade;

import com.veldevel.backup.core.obsdk.operator.LogicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.MysqlPhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.MysqlPhysicalTenantWithSysBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalSecondaryBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalTenantWithSysBackupOperator;
import com.veldevel.backup.core.obsdk.operator.object.MysqlObjectOperator;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

import org.apache.commons.lang3.Validate;

/**
 * Builds the backup operators of a sys tenant connection (a MySQL-mode tenant).
 */
public class BackupObOperatorFactory {

    /**
     * Private, so the class is used only through its static methods.
     */
    private BackupObOperatorFactory() {}

    public static LogicalBackupOperator newLogicalBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        return new LogicalBackupOperator(validate(connectTemplate));
    }

    /**
     * The declared type is PhysicalBackupOperator, while the object built is
     * MysqlPhysicalBackupOperator.
     */
    public static PhysicalBackupOperator newPhysicalBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        return new MysqlPhysicalBackupOperator(validate(connectTemplate));
    }

    /**
     * The returned operator acts on no tenant until its tenant name is set.
     */
    public static PhysicalTenantWithSysBackupOperator newPhysicalTenantWithSysBackupOperator(
            ObBackupJdbcTemplate connectTemplate) {
        return new MysqlPhysicalTenantWithSysBackupOperator(validate(connectTemplate));
    }

    public static PhysicalSecondaryBackupOperator newPhysicalSecondaryBackupOperator(
            ObBackupJdbcTemplate connectTemplate) {
        return new PhysicalSecondaryBackupOperator(validate(connectTemplate));
    }

    public static MysqlObjectOperator newMysqlObjectOOperator(ObBackupJdbcTemplate connectTemplate) {
        return new MysqlObjectOperator(validate(connectTemplate));
    }

    /**
     * Returns the same template it checked, so each factory can validate and pass it to a
     * constructor in one expression.
     */
    private static ObBackupJdbcTemplate validate(ObBackupJdbcTemplate connectTemplate) {
        Validate.notNull(connectTemplate, "connectTemplate must not be null");
        return connectTemplate;
    }
}
