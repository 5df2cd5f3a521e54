package com.veldevel.ocp.backup.entity;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A backup file or directory whose size is collected for capacity statistics, with its validity
 * status and collect state. One row of table backup_collect_file.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupCollectFileEntity {
    private Long id;
    private Long clusterId;
    private Long obClusterId;
    private Long obTenantId;
    private String fileType;
    private String filePath;
    private Long fileSize;
    private String status;
    private String collectState;
    private Date createTime;
    private Date updateTime;

    /**
     * Sets the size from a decimal byte count; the fraction, if any, is dropped.
     */
    public void setFileSize(BigDecimal fileSize) {
        this.fileSize = fileSize == null ? null : fileSize.longValue();
    }
}
