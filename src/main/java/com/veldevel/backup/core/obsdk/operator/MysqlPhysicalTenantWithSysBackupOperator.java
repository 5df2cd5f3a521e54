/*
 * Runs one tenant's backup commands from a MySQL-mode sys tenant and reads that tenant's backup
 * settings from the CDB_OB_* views. Commands take their target from a per-thread tenant name,
 * stored by setTenantName and appended as a TENANT clause, so a thread must set the name before
 * its first command. Reads instead bind the numeric tenant id passed in. Option values go into the
 * SQL as bound parameters, while the tenant and zone names are concatenated into the statement
 * text after going through identifier. The log task lookup is handed to the cluster-level
 * operator.
 */
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.enums.NodeType;
import com.veldevel.backup.core.obsdk.AbstractBackupOperator;
import com.veldevel.backup.core.obsdk.model.ObBackupStorageInfo;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.option.ObBackupDeletePolicyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupOption;
import com.veldevel.backup.core.obsdk.option.TDEBackupOption;
import com.veldevel.backup.core.obsdk.option.ZoneInfoModifyOption;
import com.veldevel.backup.core.obsdk.param.ObBackupStorageInfoQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantLogBackupTaskQueryParam;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * The tenant backup operator of a MySQL-mode sys tenant: ALTER SYSTEM commands with a
 * "TENANT = name" clause for the tenant set by setTenantName, and reads of the CDB_OB_* backup
 * parameter, archive destination and storage info views.
 */
@Slf4j
public class MysqlPhysicalTenantWithSysBackupOperator extends AbstractBackupOperator
        implements PhysicalTenantWithSysBackupOperator {

    private static final String ARCHIVE_DEST_SQL = "SELECT value FROM oceanbase.CDB_OB_ARCHIVE_DEST"
            + " WHERE tenant_id = ? AND dest_no = 0 AND name = ?";

    private static final String BACKUP_PARAMETER_SQL = "SELECT value FROM oceanbase.CDB_OB_BACKUP_PARAMETER"
            + " WHERE tenant_id = ? AND name = ?";

    private static final String DELETE_POLICY_COUNT_SQL = "SELECT COUNT(*) FROM oceanbase.CDB_OB_BACKUP_DELETE_POLICY"
            + " WHERE tenant_id = ? AND policy_name = ?";

    /**
     * Kept per thread: the operator is cached and shared by every caller of the cluster, and each
     * caller sets its tenant before its commands.
     */
    private final ThreadLocal<String> tenantName = new ThreadLocal<>();

    public MysqlPhysicalTenantWithSysBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    /**
     * The tenant the commands of the calling thread act on.
     */
    public void setTenantName(String tenantName) {
        this.tenantName.set(identifier(tenantName));
    }

    /**
     * Fails with a NullPointerException when the calling thread has not called setTenantName, so
     * no command can run without a target tenant.
     */
    private String tenantClause() {
        String name = tenantName.get();
        Validate.notNull(name, "tenant name not set");
        return " TENANT = " + name;
    }

    @Override
    public Optional<String> getLogArchiveDest(Long obTenantId) {
        Validate.notNull(obTenantId, "obTenantId must not be null");
        // dest_no 0 and name 'path' pick the archive path row; an empty value is filtered out, so
        // an unset destination and a missing row both give an empty Optional.
        return queryScalar(ARCHIVE_DEST_SQL, String.class, obTenantId, "path").filter(StringUtils::isNotEmpty);
    }

    @Override
    public Optional<String> getDataBackupDest(Long obTenantId) {
        Validate.notNull(obTenantId, "obTenantId must not be null");
        return queryScalar(BACKUP_PARAMETER_SQL, String.class, obTenantId, "data_backup_dest")
                .filter(StringUtils::isNotEmpty);
    }

    @Override
    public Optional<String> getLogArchiveState(Long obTenantId) {
        Validate.notNull(obTenantId, "obTenantId must not be null");
        // Same view and filter as the path, with the 'state' row instead; the values match those
        // written by suspendLogBackup and resumeLogBackup.
        return queryScalar(ARCHIVE_DEST_SQL, String.class, obTenantId, "state").filter(StringUtils::isNotEmpty);
    }

    @Override
    public void setLogArchiveDest(String logArchiveDest) {
        Validate.notBlank(logArchiveDest, "logArchiveDest must not be blank");
        execute("ALTER SYSTEM SET log_archive_dest = ?" + tenantClause(), "LOCATION=" + logArchiveDest);
    }

    @Override
    public void setDataBackupDest(String dataBackupDest) {
        Validate.notBlank(dataBackupDest, "dataBackupDest must not be blank");
        execute("ALTER SYSTEM SET data_backup_dest = ?" + tenantClause(), dataBackupDest);
    }

    /**
     * Replaces the tenant's default policy: it is dropped when present, and added again with the
     * recovery window when automatic deletion is on.
     */
    @Override
    public void setBackupDeletePolicy(ObBackupDeletePolicyOption option) {
        Validate.notNull(option, "option must not be null");
        Validate.notNull(option.getTenantId(), "tenantId must not be null");
        // The count uses the tenant id from the option, but the drop and add below act on this
        // thread's tenant name, so callers must make both refer to the same tenant; no row counts
        // as zero.
        long policies = queryScalar(DELETE_POLICY_COUNT_SQL, Long.class, option.getTenantId(),
                ObBackupDeletePolicyOption.DEFAULT_POLICY_NAME).orElse(0L);
        if (policies > 0) {
            // Dropping first means the add below never meets an existing policy of that name; with
            // automatic deletion off, the tenant is left with no default policy.
            execute("ALTER SYSTEM DROP DELETE BACKUP POLICY ?" + tenantClause(),
                    ObBackupDeletePolicyOption.DEFAULT_POLICY_NAME);
        }
        if (option.isAutoDeleteExpiredBackup()) {
            // The recovery window is only required when a policy will be added.
            Validate.notNull(option.getRecoveryWindow(), "recoveryWindow must not be null");
            execute("ALTER SYSTEM ADD DELETE BACKUP POLICY ? RECOVERY_WINDOW ?" + tenantClause(),
                    ObBackupDeletePolicyOption.DEFAULT_POLICY_NAME, option.formatRecoveryWindow());
        }
    }

    @Override
    public void startFullBackup(ObBackupOption option) {
        startDataBackup("ALTER SYSTEM BACKUP", option);
    }

    @Override
    public void startIncBackup(ObBackupOption option) {
        startDataBackup("ALTER SYSTEM BACKUP INCREMENTAL", option);
    }

    private void startDataBackup(String command, ObBackupOption option) {
        // A null option and an empty description both lead to the plain command, for example
        // "ALTER SYSTEM BACKUP INCREMENTAL TENANT = t1".
        String description = option == null ? null : option.getDescription();
        if (StringUtils.isNotEmpty(description)) {
            // The description is bound, not concatenated, and follows the tenant clause.
            execute(command + tenantClause() + " DESCRIPTION ?", description);
        } else {
            execute(command + tenantClause());
        }
    }

    @Override
    public void startTdeKeyBackup(TDEBackupOption option) {
        Validate.notNull(option, "option must not be null");
        Validate.notBlank(option.getBackupKeyPath(), "backupKeyPath must not be blank");
        // Only the key path is checked here; the password is bound as given.
        execute("ALTER SYSTEM BACKUP KEY" + tenantClause() + " TO ? ENCRYPTED BY ?",
                option.getBackupKeyPath(), option.getPassword());
    }

    @Override
    public void startLogBackup() {
        execute("ALTER SYSTEM ARCHIVELOG" + tenantClause());
    }

    @Override
    public void stopLogBackup() {
        execute("ALTER SYSTEM NOARCHIVELOG" + tenantClause());
    }

    @Override
    public void suspendLogBackup() {
        execute("ALTER SYSTEM SET log_archive_dest_state = ?" + tenantClause(), "DEFER");
    }

    @Override
    public void resumeLogBackup() {
        execute("ALTER SYSTEM SET log_archive_dest_state = ?" + tenantClause(), "ENABLE");
    }

    @Override
    public Optional<ObLogBackupTask> getTenantLogBackupTask(ObTenantLogBackupTaskQueryParam param) {
        // Builds a new cluster operator on the same template for each call; the tenant comes from
        // the query param, not from the per-thread name.
        return new MysqlPhysicalBackupOperator(connectTemplate).getLatestTenantLogBackupTask(param);
    }

    @Override
    public void upgradeJob() {
        execute("ALTER SYSTEM RUN UPGRADE JOB ?" + tenantClause(), "UPGRADE_ALL");
    }

    @Override
    public void batchModifyZoneInfo(List<ZoneInfoModifyOption> options) {
        Validate.notNull(options, "options must not be null");
        for (ZoneInfoModifyOption option : options) {
            // Each option is checked inside the loop, so the options before an invalid one have
            // already run when the exception stops the rest.
            Validate.isTrue(option.getDimension() == NodeType.IDC || option.getDimension() == NodeType.REGION,
                    "zone info dimension must be IDC or REGION");
            // No tenant clause applies to zone changes; the zone goes through identifier, the enum
            // name gives the column, and only the value is bound.
            execute("ALTER SYSTEM MODIFY ZONE " + identifier(option.getZone()) + " SET "
                    + option.getDimension().name() + " = ?", option.getValue());
        }
    }

    @Override
    public List<ObBackupStorageInfo> listBackupStorageInfo(ObBackupStorageInfoQueryParam param) {
        Validate.notNull(param, "param must not be null");
        // where() and args() of the same Conditions keep the placeholders and their values in
        // step.
        Conditions conditions = new Conditions()
                .eq("tenant_id", param.getTenantId())
                .eq("path", param.getPath());
        return query("SELECT extension FROM oceanbase.CDB_OB_BACKUP_STORAGE_INFO" + conditions.where(),
                ObBackupStorageInfo.class, conditions.args());
    }
}
