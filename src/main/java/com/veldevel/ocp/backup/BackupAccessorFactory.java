package com.veldevel.ocp.backup;

import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.obsdk.accessor.BackupObAccessor;
import com.veldevel.ocp.backup.internal.obsdk.BackupTaskAccessor;
import com.veldevel.ocp.backup.model.MetaDbConnectConfig;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;

/**
 * Builds the accessors that read backup task records (from a logical backup agent's meta
 * database) and that run backup statements as a tenant of a cluster.
 */
public interface BackupAccessorFactory {

    BackupTaskAccessor createTaskAccessor(MetaDbConnectConfig config);

    BackupTaskAccessor createTaskAccessorFromOcpBackupObjectWithStrategy(OcpBackupObject ocpBackupObject);

    BackupTaskAccessor createTaskAccessorFromObBackupServiceStorageConfig(
            ObBackupServiceStorageConfig obBackupServiceStorageConfig);

    BackupTaskAccessor createTaskAccessorFromQueryDataBackupTaskParam(QueryDataBackupTaskParam param);

    BackupTaskAccessor createTaskAccessorFromQueryLogBackupTaskParam(QueryLogBackupTaskParam param);

    /**
     * An accessor connected as the tenant with this metadb tenant id.
     */
    BackupObAccessor createBackupObAccessor(Long tenantId);

    BackupAccessor createBackupAccessor(Long tenantId);
}
