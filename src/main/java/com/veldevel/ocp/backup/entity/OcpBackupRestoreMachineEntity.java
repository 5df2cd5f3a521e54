package com.veldevel.ocp.backup.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A legacy per-machine agent record, addressed by ip, port and type; kept to migrate old agents
 * into services. One row of table backup_restore_machine.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupRestoreMachineEntity {
    private Long id;
    private String ip;
    private String port;
    private String type;
    private String status;
    private String region;
    private String configName;
    private String configVersion;
    private String version;
    private String rpmVersion;
    private Date createTime;
    private Date updateTime;
}
