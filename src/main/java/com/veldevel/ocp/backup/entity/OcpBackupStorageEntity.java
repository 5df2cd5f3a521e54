package com.veldevel.ocp.backup.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A saved backup storage row: the data storage (type, url, encrypted access info) with its alarm
 * threshold and, for an independent log storage, the same for logs. version grows by one on each
 * update. One row of table backup_storage.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupStorageEntity {
    private Long id;
    private String configName;
    private String storageType;
    private String storageUrl;
    private String ossAccessInfoJson;
    private String advancedConfigListJson;
    private String customBackupRangeListJson;
    private Long alarmPercentageThreshold;
    private String logStorageMode;
    private String logStorageType;
    private String logStorageUrl;
    private String logOssAccessInfoJson;
    private String logAdvancedConfigListJson;
    private Long logAlarmPercentageThreshold;
    private Long version;
    private String creator;
    private Date createTime;
    private Date updateTime;
}
