/*
 * Holds one data restore job row as a Lombok @Data bean whose fields map by @Column to columns.
 */
package com.veldevel.ocp.backup.internal.agent.metadb;

import jakarta.persistence.Column;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class DataRestoreEntity {
    /**
     * jobId and majorVersion are primitive long, so a new instance holds 0 for them rather than
     * null until they are set.
     */
    @Column(name = "job_id")
    private long jobId;

    @Column(name = "job_type")
    private String jobType;

    @Column(name = "create_time")
    private Timestamp createTime;

    @Column(name = "base_restore_uri")
    private String baseRestoreUri;

    @Column(name = "major_version")
    private long majorVersion;

    @Column(name = "status")
    private String status;

    @Column(name = "modify_time")
    private Timestamp modifyTime;

    @Column(name = "finish_time")
    private Timestamp finishTime;

    @Column(name = "error_msg")
    private String errorMsg;
}
