/*
 * Plain record of one secondary backup task as listed to users; Lombok supplies the accessors,
 * builder and both constructors, and no field is checked or derived.
 */
package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.enums.BackupSetBackupTriggerType;
import com.veldevel.ocp.backup.enums.DataBackupTaskType;
import com.veldevel.ocp.backup.enums.DataSecondaryBackupStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A secondary backup of a data backup set: which set, where it was copied, its status and times.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataSecondaryBackupTask {

    private Long clusterId;

    /**
     * The cluster-side id, kept beside the platform's clusterId; obTenantId pairs with tenantId
     * the same way.
     */
    private Long obClusterId;

    private String clusterName;

    private ObClusterType clusterType;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private Long taskId;

    private BackupMode backupMode;

    private DataBackupTaskType dataBackupTaskType;

    private DataSecondaryBackupStatus status;

    /**
     * Names which data backup set was copied; the class holds no link to a BackupDataSet object
     * itself.
     */
    private Long backupSetId;

    private BackupSetBackupTriggerType triggerType;

    private String backupDest;

    private OffsetDateTime startTime;

    private OffsetDateTime finishTime;
}
