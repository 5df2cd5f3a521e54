/*
 * Holds one log restore job row as a Lombok @Data bean, with fields mapped by @Column to columns.
 */
package com.veldevel.ocp.backup.internal.agent.metadb;

import jakarta.persistence.Column;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class LogRestoreEntity {
    /**
     * jobId and majorVersion are primitive long, so an instance that has not been set reports 0
     * for them.
     */
    @Column(name = "job_id")
    private long jobId;

    @Column(name = "create_time")
    private Timestamp createTime;

    @Column(name = "restore_uri")
    private String restoreUri;

    @Column(name = "major_version")
    private long majorVersion;

    @Column(name = "status")
    private String status;

    @Column(name = "modify_time")
    private Timestamp modifyTime;

    @Column(name = "error_msg")
    private String errorMsg;

    @Column(name = "restore_server")
    private String restoreServer;

    @Column(name = "checkpoint")
    private Timestamp checkpoint;
}
