package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.enums.ObBackupEventType;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A point on a backup timeline, such as the start of a data backup, of a backup object.
 */
@Data
@NoArgsConstructor
public class ObBackupEvent {

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private ObBackupEventType eventType;

    private OffsetDateTime eventTime;

    /**
     * An event of the backup object, with the object's cluster and tenant.
     */
    public ObBackupEvent(OcpBackupObject ocpBackupObject, ObBackupEventType eventType, OffsetDateTime eventTime) {
        this.clusterId = ocpBackupObject.getClusterId();
        this.obClusterId = ocpBackupObject.getObClusterId();
        this.clusterName = ocpBackupObject.getClusterName();
        this.tenantId = ocpBackupObject.getTenantId();
        this.obTenantId = ocpBackupObject.getObTenantId();
        this.tenantName = ocpBackupObject.getTenantName();
        this.eventType = eventType;
        this.eventTime = eventTime;
    }
}
