/*
 * Holds one restore job's column values, with Lombok generating the accessors.
 * RestoreHistoryEntity's constructor copies most fields into a history row.
 */
package com.veldevel.ocp.backup.internal.agent.metadb;

import jakarta.persistence.Column;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class RestoreTaskEntity {
    @Column(name = "job_id")
    private long jobId;

    @Column(name = "create_time")
    private Timestamp createTime;

    /**
     * The history conversion ignores this field, so rows built from this type never get a finish
     * time.
     */
    @Column(name = "modify_time")
    private Timestamp modifyTime;

    @Column(name = "backup_cluster_name")
    private String backupClusterName;

    @Column(name = "backup_tenant_name")
    private String backupTenantName;

    @Column(name = "restore_cluster_name")
    private String restoreClusterName;

    @Column(name = "restore_tenant_name")
    private String restoreTenantName;

    @Column(name = "restore_end_time")
    private Timestamp restoreEndTime;

    @Column(name = "restore_uri")
    private String restoreUri;

    @Column(name = "major_version")
    private long majorVersion;

    @Column(name = "status")
    private String status;

    @Column(name = "error_msg")
    private String errorMsg;

}
