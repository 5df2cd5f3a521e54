package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.enums.ObStorageMonitorObjectType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One directory or file of a backup storage whose size is measured, with the backup object it
 * belongs to.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupCollectItem {

    private Long clusterId;

    private Long obClusterId;

    private Long obTenantId;

    private String tenantName;

    private ObStorageMonitorObjectType type;

    /**
     * The complete storage URL of the directory or file.
     */
    private String directory;

    /**
     * Whether the size is already known from an earlier measurement.
     */
    @Builder.Default
    private Boolean collected = false;

    /**
     * The known size in bytes, set only when collected.
     */
    private Long fileSize;
}
