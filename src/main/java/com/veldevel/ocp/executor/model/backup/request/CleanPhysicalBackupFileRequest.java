package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Deletes an object (or the objects below a prefix) of object storage, within timeoutMillis.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CleanPhysicalBackupFileRequest {
    private String backupStorageType;
    private String accessKeyId;
    private String accessKeySecret;
    private String bucketName;
    private String objectName;
    private String region;
    private String accessDomainName;
    private String addressingModel;
    private Long timeoutMillis;
}
