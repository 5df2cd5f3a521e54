package com.veldevel.ocp.backup.entity;

import java.sql.Time;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A backup strategy row: the backup object (cluster or tenant), its storage and schedule, and the
 * alarm thresholds. type tells a primary strategy from the secondary one linked by secondaryId. One
 * row of table backup_strategy.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupStrategyEntity {
    private Long id;
    private Long clusterId;
    private Long obClusterId;
    private String obClusterName;
    private Long tenantId;
    private Long obTenantId;
    private String obTenantName;
    private String backupDimension;
    private String type;
    private String backupMode;
    private String serviceConfigName;
    private String storageConfigJson;
    private String extensionJson;
    private String schedulePeriodMode;
    private Boolean isBackupScheduleEnabled;
    private Time backupScheduleTriggerTime;
    private String scheduleDateModeJson;
    private Boolean isLogBackupEnabled;
    private Boolean isCleanDataEnabled;
    private Long dataRetentionDays;
    private Time cleanScheduleTriggerTime;
    private Long scheduleTimeoutMinutes;
    private Long noSuccessfulDataBackupAlarmDays;
    private Long libObLogRetentionDays;
    private Long logBackupDelaySeconds;
    private Long secondaryId;
    private Date createTime;
    private Date updateTime;
}
