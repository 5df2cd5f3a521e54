/*
 * Holds one backup set's values with no logic of its own; Lombok generates the accessors, equals,
 * hashCode, the builder and both constructors, so any field may be left null.
 */
package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A data backup set recorded in metadb, with its tenant, mode, size, checkpoint and status.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupDataSet {

    private Long id;

    private Long clusterId;

    /**
     * The cluster-side id, kept beside the platform's clusterId; obTenantId pairs with tenantId
     * the same way.
     */
    private Long obClusterId;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private Long backupSetId;

    private Long extraId;

    private String triggerMode;

    private Long dataVersion;

    private BackupDimension dimension;

    private BackupMode backupMode;

    private DataBackupMode dataBackupMode;

    /**
     * Carries no unit of its own, unlike ObBackupCollectFile.
     */
    private Double dataBackupSize;

    private OffsetDateTime checkpoint;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private DataBackupTaskStatus status;
}
