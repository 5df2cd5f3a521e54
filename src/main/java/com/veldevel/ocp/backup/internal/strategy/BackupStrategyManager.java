/*
 * Declares strategy creation and update per backup object, plus the hooks those flows call for
 * storage, cleanup and tenant backup destination changes.
 */
package com.veldevel.ocp.backup.internal.strategy;

import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.internal.strategy.model.StrategyUpdateEnv;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;

import java.util.List;

public interface BackupStrategyManager {
    List<BackupObjectOpsResult> createBackupStrategy(ObBackupStrategyParam param, String user);

    List<BackupObjectOpsResult> updateBackupStrategy(ObBackupStrategyParam param, String user);

    /**
     * In the create flow, this receives the entity before it is inserted, along with a list
     * holding the primary schedule task id.
     */
    void handleCleanBackupData(OcpBackupStrategyEntity strategyEntity, List<Long> taskIdList);

    /**
     * The update flow calls this only when the storage config changed and the backup mode did not.
     */
    void handleBackupStorageChange(StrategyUpdateEnv env);

    void handleCleanExpiredBackupEnabledChange(StrategyUpdateEnv env);

    void handleCleanExpiredBackupParamsChange(StrategyUpdateEnv env);

    void handleIfNeedToChangeTenantBackupDest(OcpBackupStrategy ocpBackupStrategy);

    void handleCleanExpiredSecondaryBackupEnabledChange(StrategyUpdateEnv env);
}
