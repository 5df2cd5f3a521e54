package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tests that the agent can reach, write and read a backup storage below objectName.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TestBackupStorageRequest {
    private String backupStorageType;
    private String accessKeyId;
    private String accessKeySecret;
    private String bucketName;
    private String objectName;
    private String region;
    private String accessDomainName;
    private String addressingModel;
}
