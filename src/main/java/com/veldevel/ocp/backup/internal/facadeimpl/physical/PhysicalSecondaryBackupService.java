/*
 * Declares the secondary-backup operations: triggering and looking up data secondary backups,
 * paging data and log secondary backup tasks, stopping and starting log secondary backup, clearing
 * the secondary destination, and configuring, starting and stopping secondary-backup clean-up.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.physical;

import com.veldevel.ocp.backup.enums.LogSecondaryBackupPeriod;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStorageParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;

import org.springframework.data.domain.Page;

public interface PhysicalSecondaryBackupService {

    /* Data Secondary Backup */
    Long secondaryBackupNow(Long obClusterId, Long dataBackupTaskId, ObBackupStorageParam obBackupStorageParam);

    DataSecondaryBackupTask getDataSecondaryBackupTaskByTaskId(Long taskId);

    /**
     * The query either names one backup object or is spread across clusters filtered by name.
     */
    Page<DataSecondaryBackupTask> listDataSecondaryBackupTasks(
            QueryDataSecondaryBackupTaskParam queryParam);

    /* Log Secondary Backup */
    Page<LogSecondaryBackupTask> listLogSecondaryBackupTasks(QueryLogSecondaryBackupTaskParam queryParam);

    void stopLogSecondaryBackup(Long clusterId, LogSecondaryBackupPeriod logSecondaryBackupPeriod);

    void startLogSecondaryBackup(Long clusterId);

    /* Secondary Backup Clean */
    void clearSecondaryBackupDestination(Long clusterId);

    /**
     * PhysicalSecondaryBackupServiceImpl reads recoveryWindow as a number of days.
     */
    void setSecondaryBackupCleanParameter(Long obClusterId, boolean autoBackupClean, Long recoveryWindow);

    /**
     * Same as stopSecondaryBackupClean, except that failures are logged rather than thrown.
     */
    void stopSecondaryBackupCleanNoException(OcpBackupObject ocpBackupObject);

    void stopSecondaryBackupClean(OcpBackupObject ocpBackupObject) throws Exception;

    /**
     * recoveryWindow is the retention in days. In PhysicalSecondaryBackupServiceImpl, both storage
     * infos are used only for 4.x clusters.
     */
    void startSecondaryBackupClean(
            OcpBackupObject ocpBackupObject,
            Long recoveryWindow,
            ObBackupStorageBaseInfo backupStorage,
            ObBackupStorageBaseInfo secondaryBackupStorage);
}
