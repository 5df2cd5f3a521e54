/*
 * Holds one log backup task as a mutable bean; Lombok @Data adds accessors, equals, hashCode and
 * toString, and @Column ties most fields to snake_case column names.
 */
package com.veldevel.ocp.backup.internal.obsdk.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import jakarta.persistence.Column;

import java.math.BigDecimal;
import java.sql.Timestamp;

import lombok.Data;

@Data
public class LogicalObLogBackupTask {

    @Column(name = "create_time")
    private Timestamp createTime;

    @Column(name = "modify_time")
    private Timestamp modifyTime;

    @Column(name = "cluster_name")
    private String clusterName;

    private Long clusterId;

    private Long obClusterId;

    private Long obTenantId;

    private String tenantName;

    private Long tenantId;

    private ObClusterType clusterType;

    @Column(name = "tenant_white_list")
    private String tenantWhiteList;

    @Column(name = "cpu_core_number")
    private Long cpuCoreNumber;

    @Column(name = "backup_uri")
    private String backupUri;

    @Column(name = "task_count")
    private Long taskCount;

    @Column(name = "task_id")
    private Long taskId;

    @Column(name = "task_config")
    private String taskConfig;

    @Column(name = "major_version")
    private Long majorVersion;

    @Column(name = "agent_server_ip")
    private String agentServerIp;

    @Column(name = "agent_server_port")
    private Long agentServerPort;

    @Column(name = "lease_expire_time")
    private Timestamp leaseExpireTime;

    @Column(name = "checkpoint")
    private Timestamp checkpoint;

    @Column(name = "status")
    private String status;

    /**
     * The Boolean wrapper can be null, which is a separate state from false.
     */
    @Column(name = "stop_flag")
    private Boolean stopFlag;

    /**
     * This is a Long, not a Boolean, so it holds a numeric mode.
     */
    @Column(name = "skip_breakpoint_mode")
    private Long skipBreakpointMode;

    @Column(name = "error_msg")
    private String errorMsg;

    private BigDecimal delay;

}
