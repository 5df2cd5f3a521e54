package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.RetainMode;
import com.veldevel.ocp.backup.model.OcpBackupObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * A backup strategy of a cluster or tenant: what it backs up, where, on which schedule, its alarm
 * thresholds and its secondary backup. A cluster strategy may list the strategies of its tenants.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupStrategy {

    private Long id;

    private Date createTime;

    private Date updateTime;

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private BackupDimension backupDimension;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private BackupPurposeType type;

    private BackupMode backupMode;

    /**
     * Name of the backup agent service of a logical strategy; kept when the strategy turned
     * physical.
     */
    private String serviceConfigName;

    private ObBackupServiceStorageConfig obBackupServiceStorageConfig;

    private ObBackupScheduleConfig obBackupScheduleConfig;

    private ObBackupThresholdConfig obBackupThresholdConfig;

    private RetainMode retainMode;

    private boolean autoCompactEnabled;

    private Long secondaryId;

    private boolean secondaryBackupEnabled;

    private ObSecondaryBackupConfig obSecondaryBackupConfig;

    private List<OcpBackupStrategy> tenantBackupStrategyList;

    /**
     * The data storage of the strategy, or null when it has no storage config.
     */
    @JsonIgnore
    public ObBackupStorageBaseInfo getObBackupStorageBaseInfo() {
        return obBackupServiceStorageConfig == null ? null : obBackupServiceStorageConfig.getObBackupStorageBaseInfo();
    }

    /**
     * Whether scheduled data backup is switched on.
     */
    @JsonIgnore
    public boolean isBackupEnabled() {
        return obBackupScheduleConfig != null && obBackupScheduleConfig.isBackupScheduleEnabled();
    }

    @JsonIgnore
    public boolean isLogical() {
        return backupMode != null && backupMode.isLogical();
    }

    @JsonIgnore
    public boolean isPhysical() {
        return backupMode != null && backupMode.isPhysical();
    }

    /**
     * A physical strategy that still names the agent service of its logical past, so earlier
     * backups live with that service.
     */
    @JsonIgnore
    public boolean isPhysicalAndWasLogical() {
        return isPhysical() && StringUtils.isNotEmpty(serviceConfigName);
    }

    /**
     * The storage configs of the strategy (its own, then its secondary one) whose data storage is
     * of the given type; a null type takes all of them.
     */
    public List<ObBackupServiceStorageConfig> filterStorage(BackupStorageType backupStorageType) {
        List<ObBackupServiceStorageConfig> storageConfigs = new ArrayList<>();
        storageConfigs.add(obBackupServiceStorageConfig);
        if (obSecondaryBackupConfig != null) {
            storageConfigs.add(obSecondaryBackupConfig.getStorageConfig());
        }
        return storageConfigs.stream()
            .filter(Objects::nonNull)
            .filter(config -> backupStorageType == null || (config.getObBackupStorageBaseInfo() != null
                && config.getObBackupStorageBaseInfo().getBackupStorageType() == backupStorageType))
            .collect(Collectors.toList());
    }

    /**
     * The extension settings as stored beside the strategy row.
     */
    public BackupExtension buildBackupExtension() {
        return BackupExtension.builder()
            .retainMode(retainMode)
            .autoCompactEnabled(autoCompactEnabled)
            .build();
    }

    /**
     * The cluster or tenant that the strategy backs up.
     */
    public OcpBackupObject buildBackupObject() {
        OcpBackupObject backupObject = OcpBackupObject.builder().build();
        backupObject.setClusterId(clusterId);
        backupObject.setObClusterId(obClusterId);
        backupObject.setClusterName(clusterName);
        backupObject.setBackupDimension(backupDimension);
        if (backupDimension == BackupDimension.TENANT) {
            backupObject.setTenantId(tenantId);
            backupObject.setObTenantId(obTenantId);
            backupObject.setTenantName(tenantName);
        }
        return backupObject;
    }
}
