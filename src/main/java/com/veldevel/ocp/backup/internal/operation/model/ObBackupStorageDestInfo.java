/*
 * Describes a backup storage destination by cluster name, cluster id, tenant id and file type; the
 * data() and log() factories differ only in the file type they set.
 */
package com.veldevel.ocp.backup.internal.operation.model;

import com.veldevel.ocp.backup.internal.enums.BackupFileType;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
@ToString
public class ObBackupStorageDestInfo {
    private String clusterName;
    private Long obClusterId;
    private Long obTenantId;
    private BackupFileType fileType;

    /**
     * Arguments go into the builder unchecked, so nulls are kept as given.
     */
    public static ObBackupStorageDestInfo data(String clusterName, Long obClusterId, Long obTenantId) {
        return ObBackupStorageDestInfo.builder()
                .clusterName(clusterName).obClusterId(obClusterId).obTenantId(obTenantId)
                .fileType(BackupFileType.DATA).build();
    }

    /**
     * Same as data() but tags the destination with the LOG file type.
     */
    public static ObBackupStorageDestInfo log(String clusterName, Long obClusterId, Long obTenantId) {
        return ObBackupStorageDestInfo.builder()
                .clusterName(clusterName).obClusterId(obClusterId).obTenantId(obTenantId)
                .fileType(BackupFileType.LOG).build();
    }
}
