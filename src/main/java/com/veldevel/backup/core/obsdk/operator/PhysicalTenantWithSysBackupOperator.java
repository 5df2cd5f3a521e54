package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.obsdk.model.ObBackupStorageInfo;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.option.ObBackupDeletePolicyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupOption;
import com.veldevel.backup.core.obsdk.option.TDEBackupOption;
import com.veldevel.backup.core.obsdk.option.ZoneInfoModifyOption;
import com.veldevel.backup.core.obsdk.param.ObBackupStorageInfoQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantLogBackupTaskQueryParam;

import java.util.List;
import java.util.Optional;

/**
 * Physical backup of one tenant (clusters from 4.0), run from the sys tenant: the tenant's backup
 * and archive destinations, delete policy, data, log and key backups. Reads take the tenant's
 * cluster id; commands act on the tenant the operator was set to.
 */
public interface PhysicalTenantWithSysBackupOperator {

    /**
     * Statement timeout of the following commands and queries, in seconds.
     */
    void setTimeoutSeconds(long timeoutSeconds);

    Optional<String> getLogArchiveDest(Long obTenantId);

    Optional<String> getDataBackupDest(Long obTenantId);

    /**
     * ENABLE or DEFER; empty when the tenant has no archive destination.
     */
    Optional<String> getLogArchiveState(Long obTenantId);

    void setLogArchiveDest(String logArchiveDest);

    void setDataBackupDest(String dataBackupDest);

    void setBackupDeletePolicy(ObBackupDeletePolicyOption option);

    void startFullBackup(ObBackupOption option);

    void startIncBackup(ObBackupOption option);

    void startTdeKeyBackup(TDEBackupOption option);

    void startLogBackup();

    void stopLogBackup();

    void suspendLogBackup();

    void resumeLogBackup();

    Optional<ObLogBackupTask> getTenantLogBackupTask(ObTenantLogBackupTaskQueryParam param);

    /**
     * Runs the upgrade jobs of the tenant, as needed after restoring a backup of an older version.
     */
    void upgradeJob();

    /**
     * Sets the IDC or region of each zone, in order.
     */
    void batchModifyZoneInfo(List<ZoneInfoModifyOption> options);

    List<ObBackupStorageInfo> listBackupStorageInfo(ObBackupStorageInfoQueryParam param);
}
