package com.veldevel.ocp.backup.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A backup agent service: its agent type and version, status, encrypted storage config, configs and
 * hosts (both as JSON arrays). One row of table backup_restore_service.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupRestoreServiceEntity {
    private Long id;
    private String name;
    private String type;
    private String version;
    private String rpmVersion;
    private String status;
    private Long cleanLogPercentageThreshold;
    private String storageConfigJson;
    private String configIdAndTypeJsonArray;
    private String hostInfoJsonArray;
    private Date createTime;
    private Date updateTime;
}
