package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One backup clean (delete) task as the cluster's backup delete task history shows it; the
 * business id is the id of the backup set or piece the task deleted.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupDeleteTask {

    private Long tenantId;

    private Long businessId;

    private Timestamp startTime;

    private Timestamp endTime;

    private String path;
}
