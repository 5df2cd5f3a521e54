package com.veldevel.ocp.backup.entity;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A data backup set of a cluster or tenant, primary or secondary (backupPurposeType), with its
 * status, times and size. One row of table backup_data_set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupDataSetEntity {
    private Long id;
    private Long clusterId;
    private Long obClusterId;
    private Long tenantId;
    private Long obTenantId;
    private String dimension;
    private Long backupSetId;
    private Long extraId;
    private Long dataVersion;
    private String triggerMode;
    private String backupMode;
    private String dataBackupMode;
    private String status;
    private Date startTime;
    private Date endTime;
    private Date checkpoint;
    private BigDecimal dataBackupSize;
    private String backupPurposeType;
    private String backupDest;
    private Date createTime;
    private Date updateTime;
}
