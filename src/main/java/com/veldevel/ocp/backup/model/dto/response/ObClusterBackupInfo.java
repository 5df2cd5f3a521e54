package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.model.ObRecoverableInfoAggregation;
import com.veldevel.ocp.backup.model.OcpBackupObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a cluster's backups can restore: its recoverable time sections and those of each tenant.
 */
@Data
@NoArgsConstructor
public class ObClusterBackupInfo {

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private String obVersion;

    private ObRecoverableInfoAggregation obRecoverableInfoAggregation;

    private List<ObTenantBackupInfo> tenantBackupInfos = new ArrayList<>();

    /**
     * The info of a cluster with nothing recoverable yet.
     */
    public ObClusterBackupInfo(OcpBackupObject ocpBackupObject) {
        this.clusterId = ocpBackupObject.getClusterId();
        this.obClusterId = ocpBackupObject.getObClusterId();
        this.clusterName = ocpBackupObject.getClusterName();
        this.obVersion = ocpBackupObject.getObVersion();
    }
}
