package com.veldevel.ocp.backup.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One item of an agent config: the config name, the item name and its value (password items stored
 * encrypted). One row of table backup_config_meta.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupConfigMetaEntity {
    private Long id;
    private String configName;
    private String configItem;
    private String configValue;
    private Date createTime;
    private Date updateTime;
}
