/*
 * Holds one row of data backup records as a Lombok @Data bean, with each field tied by @Column to
 * a column name. Lombok supplies the getters, setters, equals, hashCode and toString.
 */
package com.veldevel.ocp.backup.internal.agent.metadb;

import jakarta.persistence.Column;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class DataBackupEntity {
    @Column(name = "gmt_create")
    private Timestamp gmtCreate;

    /**
     * The field name gmtModify differs from its column gmt_modified, so the accessors are
     * getGmtModify and setGmtModify.
     */
    @Column(name = "gmt_modified")
    private Timestamp gmtModify;

    @Column(name = "cluster_name")
    private String clusterName;

    @Column(name = "tenant_id")
    private long tenantId;

    @Column(name = "table_id")
    private long tableId;

    @Column(name = "backup_type")
    private String backupType;

    @Column(name = "backup_uri")
    private String backupUri;

    @Column(name = "status")
    private String status;

    @Column(name = "merge_status")
    private long mergeStatus;

    @Column(name = "agent_server_ip")
    private String agentServerIp;

    @Column(name = "agent_server_port")
    private long agentServerPort;

    @Column(name = "retry_count")
    private long retryCount;
}
