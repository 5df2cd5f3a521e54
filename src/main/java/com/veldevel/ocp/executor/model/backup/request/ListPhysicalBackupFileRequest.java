package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lists the objects below an object name of object storage; mode is a ListPhysicalFileMode value.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ListPhysicalBackupFileRequest {
    private String backupStorageType;
    private String accessKeyId;
    private String accessKeySecret;
    private String bucketName;
    private String objectName;
    private String region;
    private String accessDomainName;
    private String addressingModel;
    private String mode;
}
