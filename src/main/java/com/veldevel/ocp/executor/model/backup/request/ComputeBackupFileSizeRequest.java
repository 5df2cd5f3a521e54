package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks the size in bytes of a backup file or directory; for file storage only objectName (the path) and
 * accessDomainName are set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ComputeBackupFileSizeRequest {
    private String backupStorageType;
    private String accessKeyId;
    private String accessKeySecret;
    private String bucketName;
    private String objectName;
    private String region;
    private String accessDomainName;
    private String addressingModel;
}
