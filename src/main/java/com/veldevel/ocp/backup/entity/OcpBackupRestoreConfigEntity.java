package com.veldevel.ocp.backup.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The config file content of one agent type of an agent service, by config name, type and region.
 * One row of table backup_restore_config.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupRestoreConfigEntity {
    private Long id;
    private String type;
    private String configName;
    private String region;
    private String config;
    private Date createTime;
    private Date updateTime;

    public OcpBackupRestoreConfigEntity(String type, String configName, String region, String config) {
        this.type = type;
        this.configName = configName;
        this.region = region;
        this.config = config;
    }
}
