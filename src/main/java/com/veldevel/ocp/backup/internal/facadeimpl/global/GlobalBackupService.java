/*
 * Declares the cross-cluster backup operations. It lists clusters as pages, filtered either by a
 * query or by backup strategy status. It manages sampling inspect strategies by id through create,
 * update, remove, start and stop. It also reads an overall backup overview, backup data sets, one
 * cluster's backup tenants and one tenant's recent data backup tasks. Create, update, start and
 * stop return a BackupCommonResponse, while removal returns nothing.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.global;

import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;
import com.veldevel.ocp.backup.model.ObBackupTenant;
import com.veldevel.ocp.backup.model.dto.ClusterBackupBaseInfo;
import com.veldevel.ocp.backup.model.dto.ClusterBackupInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupSamplingInspectConfig;
import com.veldevel.ocp.backup.model.dto.request.ObSamplingInspectStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupClusterParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupDataSetParam;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.BackupDataSet;
import com.veldevel.ocp.backup.model.dto.response.BackupOverview;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;

public interface GlobalBackupService {

    Page<ClusterBackupInfo> listObClusters(QueryBackupClusterParam queryParam);

    Page<ClusterBackupBaseInfo> listObClustersByBackupStatus(final List<ObBackupStrategyStatus> backupStrategyStatusList);

    BackupCommonResponse createSamplingInspectStrategy(ObSamplingInspectStrategyParam param);

    BackupCommonResponse updateSamplingInspectStrategy(Long id, ObSamplingInspectStrategyParam param);

    void removeSamplingInspectStrategy(Long id);

    /**
     * Strategies are listed within a time window given as two OffsetDateTime bounds. This
     * signature does not fix whether the bounds are inclusive.
     */
    Page<OcpBackupSamplingInspectConfig> listSamplingInspectStrategies(OffsetDateTime startTime, OffsetDateTime endTime);

    OcpBackupSamplingInspectConfig getSamplingInspectStrategyById(Long id);

    BackupCommonResponse startSamplingInspectStrategy(Long id);

    BackupCommonResponse stopSamplingInspectStrategy(Long id);

    BackupOverview getOverview();

    Page<BackupDataSet> listBackupDataSets(QueryBackupDataSetParam queryParam);

    List<ObBackupTenant> listBackupTenants(Long clusterId);

    List<DataBackupHistoryWrapperTask> listTenantRecentDataBackupTasks(Long tenantId);

}
