package com.veldevel.ocp.backup.model.dto;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Access key of an S3 object storage account, which may also name a region.
 */
@NoArgsConstructor
public class S3AccessKey extends ObjectStorageAccessKey {

    @Builder
    public S3AccessKey(String region, String endpoint, String accessKeyId, String accessKeySecret) {
        super(endpoint, accessKeyId, accessKeySecret, null, region);
    }
}
