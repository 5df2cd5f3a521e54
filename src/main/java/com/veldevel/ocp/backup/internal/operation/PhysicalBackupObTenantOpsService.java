/*
 * Wraps per-tenant backup administration calls in a Spring service, creating a fresh
 * BackupAccessor from the injected factory for each call, so no accessor is shared between calls.
 * Destination setters read the current value first so they can skip work when told to and report
 * both paths on failure. Log backup suspend and resume come in two forms: a plain form that writes
 * log_archive_dest_state, and a checked form that first reads the archive state and turns
 * OceanBaseException into UnexpectedException with an error code.
 */
package com.veldevel.ocp.backup.internal.operation;

import static com.veldevel.ocp.core.i18n.ErrorCodes.BACKUP_DATA_BACKUP_TASK_FAILED;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BACKUP_DELETE_POLICY_SET_FAILED;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BACKUP_DEST_SET_FAILED;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BACKUP_DEST_STORAGE_CANNOT_CHANGE_WHILE_BACKUP_RUNNING;
import static com.veldevel.ocp.core.i18n.ErrorCodes.BACKUP_SUSPEND_LOG_BACKUP_FAILED;

import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.obsdk.option.ObBackupDeletePolicyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupOption;
import com.veldevel.ocp.backup.internal.obsdk.factory.BackupAccessorFactoryImpl;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PhysicalBackupObTenantOpsService {
    /**
     * Factory that builds a tenant-bound accessor; the only state this service holds.
     */
    @Autowired
    private BackupAccessorFactoryImpl backupAccessorFactory;

    /**
     * Writes a named parameter for the tenant as given. The suspend and resume overloads at the
     * end of the class go through this method.
     */
    public void setBackupParameter(Long tenantId, String name, String value) {
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupAccessor(tenantId);
        backupAccessor.setBackupParameter(name, value);
    }

    public Optional<String> getDataBackupDest(Long tenantId) {
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupAccessor(tenantId);
        return backupAccessor.getDataBackupDest();
    }

    public Optional<String> getLogArchiveDest(Long tenantId) {
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupAccessor(tenantId);
        return backupAccessor.getLogArchiveDest();
    }

    public Optional<String> getLogArchiveState(Long tenantId) {
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupAccessor(tenantId);
        return backupAccessor.getLogArchiveState();
    }

    /**
     * When skipIfAlreadySet is false the current destination is still read, but the write always
     * happens.
     */
    public void setDataBackupDest(Long tenantId, String dataBackupDest, boolean skipIfAlreadySet) {
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupAccessor(tenantId);
        // A missing destination becomes null, so the comparator receives null rather than an empty
        // Optional when nothing is configured yet.
        String currentDest = backupAccessor.getDataBackupDest().orElse(null);
        if (skipIfAlreadySet &&
                BackupStorageComparator.isBackupDestinationAlreadySet(currentDest, dataBackupDest)) {
            log.warn("set data backup destination skipped, current value is already set, "
                    + "tenantId={}, path={}", tenantId, currentDest);
            return;
        }

        // Only OceanBaseException is translated; its message is carried into the
        // UnexpectedException under BACKUP_DEST_SET_FAILED.
        try {
            backupAccessor.setDataBackupDest(dataBackupDest);
        } catch (OceanBaseException e) {
            throw new UnexpectedException(BACKUP_DEST_SET_FAILED, e.getMessage());
        }
    }

    public void setLogArchiveDest(Long tenantId, String logArchiveDest, boolean skipIfAlreadySet) {
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupAccessor(tenantId);
        // The current value is needed even when skipping is off, because the 4007 branch below
        // reports it back to the user.
        String currentDest = backupAccessor.getLogArchiveDest().orElse(null);
        if (skipIfAlreadySet &&
                BackupStorageComparator.isBackupDestinationAlreadySet(currentDest, logArchiveDest)) {
            log.warn("set log archive destination skipped, current value is already set, "
                    + "tenantId={}, path={}", tenantId, currentDest);
            return;
        }

        try {
            backupAccessor.setLogArchiveDest(logArchiveDest);
        } catch (OceanBaseException e) {
            // Error code 4007 is raised as the cannot-change-while-running error, with the
            // requested and current paths both passed through getUserSetPath. Any other code is
            // logged and raised as a generic set failure.
            if (e.getErrorCode() == 4007) {
                throw new UnexpectedException(BACKUP_DEST_STORAGE_CANNOT_CHANGE_WHILE_BACKUP_RUNNING,
                        BackupStorageConverter.getUserSetPath(logArchiveDest),
                        BackupStorageConverter.getUserSetPath(currentDest));
            } else {
                log.error("set log archive dest failed.", e);
                throw new UnexpectedException(BACKUP_DEST_SET_FAILED, e.getMessage());
            }
        }
    }

    /**
     * Packs both policy fields into one option object. recoveryWindow is passed through unchecked,
     * so null reaches the builder as is.
     */
    public void setBackupDeletePolicy(Long tenantId, boolean autoDeleteExpiredBackup, Long recoveryWindow) {
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupAccessor(tenantId);
        try {
            backupAccessor.setBackupDeletePolicy(ObBackupDeletePolicyOption.builder()
                    .autoDeleteExpiredBackup(autoDeleteExpiredBackup)
                    .recoveryWindow(recoveryWindow)
                    .build());
        } catch (OceanBaseException e) {
            log.error("set backup delete policy failed.", e);
            throw new UnexpectedException(BACKUP_DELETE_POLICY_SET_FAILED, e.getMessage());
        }
    }

    /**
     * Builds a backup option holding only the description and starts a full backup. A failure is
     * logged and raised as BACKUP_DATA_BACKUP_TASK_FAILED.
     */
    public void startFullDataBackup(Long tenantId, String description) {
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupAccessor(tenantId);
        try {
            backupAccessor.startFullDataBackup(ObBackupOption.builder().description(description).build());
        } catch (OceanBaseException e) {
            log.error("start full data backup failed.", e);
            throw new UnexpectedException(BACKUP_DATA_BACKUP_TASK_FAILED, e.getMessage());
        }
    }

    /**
     * Same flow as the full backup, but calls the incremental start on the accessor and shares the
     * same error code.
     */
    public void startIncrDataBackup(Long tenantId, String description) {
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupAccessor(tenantId);
        try {
            backupAccessor.startIncDataBackup(ObBackupOption.builder().description(description).build());
        } catch (OceanBaseException e) {
            log.error("start incr data backup failed.", e);
            throw new UnexpectedException(BACKUP_DATA_BACKUP_TASK_FAILED, e.getMessage());
        }
    }

    /**
     * An absent archive state counts as not suspended. The match against DEFER ignores case, so
     * "defer" also returns true.
     */
    public boolean isTenantLogBackupSuspended(Long tenantId) {
        Optional<String> logArchiveState = getLogArchiveState(tenantId);
        return logArchiveState.isPresent() &&
                logArchiveState.get().equalsIgnoreCase("DEFER");
    }

    /**
     * Returns true only when the state is present and equals ENABLE, ignoring case. Any other
     * value, including DEFER, returns false.
     */
    public boolean isTenantLogBackupEnabled(Long tenantId) {
        Optional<String> logArchiveState = getLogArchiveState(tenantId);
        return logArchiveState.isPresent() &&
                logArchiveState.get().equalsIgnoreCase("ENABLE");
    }

    /**
     * With the flag set, the state is read first and nothing is written if it already reads DEFER.
     * Otherwise DEFER is written even when it is already in place.
     */
    public void suspendLogBackup(Long tenantId, boolean skipIfAlreadySuspended) {
        if (skipIfAlreadySuspended && isTenantLogBackupSuspended(tenantId)) {
            log.warn("suspend tenant:{} log backup skipped, log backup already suspended.", tenantId);
            return;
        }

        try {
            // Resolves to the single-argument overload, which sets log_archive_dest_state to
            // DEFER.
            suspendLogBackup(tenantId);
        } catch (OceanBaseException e) {
            log.error("suspend tenant:{} log backup failed, ex={}",
                    tenantId, e.getDebugMessage(), e);
            throw new UnexpectedException(BACKUP_SUSPEND_LOG_BACKUP_FAILED, e.getMessage());
        }

        log.info("suspend tenant:{} log backup done.", tenantId);
    }

    /**
     * Mirrors suspendLogBackup: it checks for ENABLE and writes ENABLE through the single-argument
     * overload.
     */
    public void resumeLogBackup(Long tenantId, boolean skipIfAlreadyEnabled) {
        if (skipIfAlreadyEnabled && isTenantLogBackupEnabled(tenantId)) {
            log.warn("resume tenant:{} log backup skipped, log backup already enabled.", tenantId);
            return;
        }

        try {
            resumeLogBackup(tenantId);
        } catch (OceanBaseException e) {
            log.error("resume tenant:{} log backup failed, ex={}",
                    tenantId, e.getDebugMessage(), e);
            throw new UnexpectedException(BACKUP_SUSPEND_LOG_BACKUP_FAILED, e.getMessage());
        }

        log.info("resume tenant:{} log backup done.", tenantId);
    }

    /**
     * Delegates straight to the accessor with no skip check and no exception translation.
     * stopLogBackup below works the same way.
     */
    public void startLogBackup(Long tenantId) {
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupAccessor(tenantId);
        backupAccessor.startLogBackup();
    }

    public void stopLogBackup(Long tenantId) {
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupAccessor(tenantId);
        backupAccessor.stopLogBackup();
    }

    /**
     * These overloads write the parameter with no state check or error wrapping. The checked
     * variants above add both around them.
     */
    public void suspendLogBackup(Long tenantId) {
        setBackupParameter(tenantId, "log_archive_dest_state", "DEFER");
    }

    public void resumeLogBackup(Long tenantId) {
        setBackupParameter(tenantId, "log_archive_dest_state", "ENABLE");
    }

}
