package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.ObQueryTimeScopeType;
import com.veldevel.ocp.backup.model.ObBackupEvent;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.dto.ObStorageTrendItem;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Backup volume trends (total, data, log) of a cluster or tenant over a time scope, with the backup
 * events in it; a cluster's trend may list its tenants' trends, and an all-cluster trend the
 * clusters'.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObStorageTrend {

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private Boolean isOnline;

    private BackupDimension backupDimension;

    private ObQueryTimeScopeType obQueryTimeScopeType;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private List<ObStorageTrendItem> totalBackupTrend;

    private List<ObStorageTrendItem> dataBackupTrend;

    private List<ObStorageTrendItem> logBackupTrend;

    private List<ObBackupEvent> obBackupEvents;

    private List<ObStorageTrend> clusterBackupTrends;

    private List<ObStorageTrend> tenantBackupTrends;

    /**
     * An empty trend of the object over the time scope, carrying only the events.
     */
    public ObStorageTrend(OcpBackupObject ocpBackupObject, QueryTimeScope timeScope, List<ObBackupEvent> events) {
        this.clusterId = ocpBackupObject.getClusterId();
        this.obClusterId = ocpBackupObject.getObClusterId();
        this.clusterName = ocpBackupObject.getClusterName();
        this.tenantId = ocpBackupObject.getTenantId();
        this.obTenantId = ocpBackupObject.getObTenantId();
        this.tenantName = ocpBackupObject.getTenantName();
        this.backupDimension = ocpBackupObject.getBackupDimension();
        this.obQueryTimeScopeType = timeScope.getQueryTimeScopeType();
        this.startTime = timeScope.getStartTime();
        this.endTime = timeScope.getEndTime();
        this.totalBackupTrend = new ArrayList<>();
        this.dataBackupTrend = new ArrayList<>();
        this.logBackupTrend = new ArrayList<>();
        this.obBackupEvents = events;
    }
}
