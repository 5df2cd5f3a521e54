package com.veldevel.ocp.backup.model.dto;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.model.ClusterIdAndTenantName;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantInfoParam;

import java.time.OffsetTime;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A sampling inspection strategy: in a daily time window it restores backups of the listed objects
 * as a tenant of the restore cluster to prove they can be restored.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupSamplingInspectConfig {

    private Long id;

    private String name;

    private BackupMode backupMode;

    private Date createTime;

    private Date updateTime;

    private OffsetTime triggerStartTime;

    private OffsetTime triggerEndTime;

    private Long restoreClusterId;

    private String restoreClusterName;

    private Boolean inspectEnabled;

    private List<OcpBackupObject> ocpBackupObjects;

    private RestoreTenantInfoParam restoreTenantInfoParam;

    /**
     * The restore cluster and the name of the tenant that inspections restore into.
     */
    public ClusterIdAndTenantName getRestoreTargetName() {
        return new ClusterIdAndTenantName(restoreClusterId,
            restoreTenantInfoParam == null ? null : restoreTenantInfoParam.getName());
    }
}
