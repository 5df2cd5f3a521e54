/*
 * Carries a tenant's recoverable time sections; the constructor copies the six identity fields
 * from an OcpBackupObject and leaves the aggregation null until a caller sets it.
 */
package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.model.ObRecoverableInfoAggregation;
import com.veldevel.ocp.backup.model.OcpBackupObject;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a tenant's backups can restore: its recoverable time sections.
 */
@Data
@NoArgsConstructor
public class ObTenantBackupInfo {

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    /**
     * Null after construction, and the no-args form leaves every field null.
     */
    private ObRecoverableInfoAggregation obRecoverableInfoAggregation;

    /**
     * The info of a tenant with nothing recoverable yet.
     */
    public ObTenantBackupInfo(OcpBackupObject ocpBackupObject) {
        // A null ocpBackupObject throws NullPointerException on this first call.
        this.clusterId = ocpBackupObject.getClusterId();
        this.obClusterId = ocpBackupObject.getObClusterId();
        this.clusterName = ocpBackupObject.getClusterName();
        this.tenantId = ocpBackupObject.getTenantId();
        this.obTenantId = ocpBackupObject.getObTenantId();
        this.tenantName = ocpBackupObject.getTenantName();
    }
}
