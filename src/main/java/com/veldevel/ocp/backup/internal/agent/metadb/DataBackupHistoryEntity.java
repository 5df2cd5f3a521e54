package com.veldevel.ocp.backup.internal.agent.metadb;

import jakarta.persistence.Column;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A finished data backup: a row of the logical backup agent's data backup history, or a cluster's data
 * backup task converted to the same shape. obClusterId has no column; it is filled from the cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataBackupHistoryEntity {

    @Column(name = "cluster_name")
    private String clusterName;

    private Long obClusterId;

    @Column(name = "tenant_id")
    private Long tenantId;

    @Column(name = "data_version")
    private Long dataVersion;

    @Column(name = "backup_uri")
    private String backupUri;

    @Column(name = "start_time")
    private Timestamp startTime;

    /**
     * When the record was last checked or written.
     */
    @Column(name = "current_time")
    private Timestamp currentTime;

    @Column(name = "finish_time")
    private Timestamp finishTime;

    @Column(name = "agent_server_ip")
    private String agentServerIp;

    @Column(name = "status")
    private String status;

    @Column(name = "error_msg")
    private String errorMsg;
}
