package com.veldevel.backup.core.obsdk.accessor;

import com.veldevel.backup.core.obsdk.AbstractBackupOperator;
import com.veldevel.backup.core.obsdk.option.ExternalStorageDestAttributeModifyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupDeletePolicyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupOption;
import com.veldevel.backup.core.template.ObTenantBackupJdbcTemplate;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Physical backup of one tenant (clusters from 4.0) through a connection to that tenant: its
 * backup and archive destinations, delete policy, data and log backups, backup parameters and
 * scheduler jobs. Reads go to the DBA_OB_* views of the tenant, in the schema of its
 * compatibility mode.
 */
public class BackupAccessor extends AbstractBackupOperator {

    private static final String ORACLE_MODE = "ORACLE";

    private final ObTenantBackupJdbcTemplate tenantTemplate;

    public BackupAccessor(ObTenantBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
        this.tenantTemplate = connectTemplate;
    }

    /**
     * Schema of the tenant's system views: SYS for Oracle mode, oceanbase for MySQL mode.
     */
    private String schema() {
        return StringUtils.equalsIgnoreCase(ORACLE_MODE, tenantTemplate.getCompatibilityMode()) ? "SYS" : "oceanbase";
    }

    public Optional<String> getDataBackupDest() {
        return queryScalar("SELECT value FROM " + schema() + ".DBA_OB_BACKUP_PARAMETER WHERE name = ?",
                String.class, "data_backup_dest").filter(StringUtils::isNotEmpty);
    }

    public Optional<String> getLogArchiveDest() {
        return getArchiveDestValue("path");
    }

    /**
     * ENABLE or DEFER; empty when the tenant has no archive destination.
     */
    public Optional<String> getLogArchiveState() {
        return getArchiveDestValue("state");
    }

    private Optional<String> getArchiveDestValue(String name) {
        return queryScalar("SELECT value FROM " + schema() + ".DBA_OB_ARCHIVE_DEST WHERE dest_no = 0 AND name = ?",
                String.class, name).filter(StringUtils::isNotEmpty);
    }

    public void setDataBackupDest(String dataBackupDest) {
        Validate.notBlank(dataBackupDest, "dataBackupDest must not be blank");
        execute("ALTER SYSTEM SET data_backup_dest = ?", dataBackupDest);
    }

    public void setLogArchiveDest(String logArchiveDest) {
        Validate.notBlank(logArchiveDest, "logArchiveDest must not be blank");
        execute("ALTER SYSTEM SET log_archive_dest = ?", "LOCATION=" + logArchiveDest);
    }

    /**
     * Replaces the tenant's default policy: it is dropped when present, and added again with the
     * recovery window when automatic deletion is on.
     */
    public void setBackupDeletePolicy(ObBackupDeletePolicyOption option) {
        Validate.notNull(option, "option must not be null");
        long policies = queryScalar("SELECT COUNT(*) FROM " + schema()
                + ".DBA_OB_BACKUP_DELETE_POLICY WHERE policy_name = ?", Long.class,
                ObBackupDeletePolicyOption.DEFAULT_POLICY_NAME).orElse(0L);
        if (policies > 0) {
            execute("ALTER SYSTEM DROP DELETE BACKUP POLICY ?", ObBackupDeletePolicyOption.DEFAULT_POLICY_NAME);
        }
        if (option.isAutoDeleteExpiredBackup()) {
            Validate.notNull(option.getRecoveryWindow(), "recoveryWindow must not be null");
            execute("ALTER SYSTEM ADD DELETE BACKUP POLICY ? RECOVERY_WINDOW ?",
                    ObBackupDeletePolicyOption.DEFAULT_POLICY_NAME, option.formatRecoveryWindow());
        }
    }

    public void startFullDataBackup(ObBackupOption option) {
        startDataBackup("ALTER SYSTEM BACKUP DATABASE", option);
    }

    public void startIncDataBackup(ObBackupOption option) {
        startDataBackup("ALTER SYSTEM BACKUP INCREMENTAL DATABASE", option);
    }

    private void startDataBackup(String command, ObBackupOption option) {
        String description = option == null ? null : option.getDescription();
        if (StringUtils.isNotEmpty(description)) {
            execute(command + " DESCRIPTION ?", description);
        } else {
            execute(command);
        }
    }

    public void startLogBackup() {
        execute("ALTER SYSTEM ARCHIVELOG");
    }

    public void stopLogBackup() {
        execute("ALTER SYSTEM NOARCHIVELOG");
    }

    /**
     * Sets a tenant parameter; the name must be a plain parameter name.
     */
    public void setBackupParameter(String name, String value) {
        Validate.notNull(value, "value must not be null");
        execute("ALTER SYSTEM SET " + identifier(name) + " = ?", value);
    }

    public void disableDbmsSchedule(String jobName) {
        Validate.notBlank(jobName, "jobName must not be blank");
        execute("CALL DBMS_SCHEDULER.DISABLE(?)", jobName);
    }

    /**
     * Sets where the backup to the given destination may run, as "zone=z1,z2" (or idc=, region=).
     */
    public void modifyExternalStorageDestAttribute(ExternalStorageDestAttributeModifyOption option) {
        Validate.notNull(option, "option must not be null");
        Validate.notBlank(option.getPath(), "path must not be blank");
        Validate.notNull(option.getAttributeType(), "attributeType must not be null");
        Validate.notEmpty(option.getAttributeValues(), "attributeValues must not be empty");
        String attribute = option.getAttributeType().getValue() + "=" + String.join(",", option.getAttributeValues());
        execute("ALTER SYSTEM CHANGE EXTERNAL_STORAGE_DEST PATH = ? ATTRIBUTE = ?", option.getPath(), attribute);
    }
}
