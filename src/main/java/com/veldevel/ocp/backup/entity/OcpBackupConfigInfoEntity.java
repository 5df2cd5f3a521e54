package com.veldevel.ocp.backup.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A legacy logical backup config of a cluster (by region name): its schedule days, time and mode,
 * kept to migrate it into a scheduled task. One row of table backup_config_info.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupConfigInfoEntity {
    private Long id;
    private String obRegionName;
    private Long obClusterId;
    private String type;
    private String configName;
    private String tenantName;
    private String backupModel;
    private String backupDate;
    private String scheduleTime;
    private boolean incBackup;
    private Date createTime;
    private Date updateTime;
}
