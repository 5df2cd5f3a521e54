package com.veldevel.ocp.backup.entity;

import java.sql.Time;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A sampling inspect strategy: the backup objects to test-restore, the restore cluster and tenant,
 * and the daily trigger window. One row of table backup_sampling_inspect.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupSamplingInspectEntity {
    private Long id;
    private String name;
    private String backupMode;
    private Time triggerStartTime;
    private Time triggerEndTime;
    private String inspectObjectsJsonArray;
    private Long restoreClusterId;
    private String restoreClusterName;
    private String restoreTenantJson;
    private Boolean isInspectEnabled;
    private Date createTime;
    private Date updateTime;
}
