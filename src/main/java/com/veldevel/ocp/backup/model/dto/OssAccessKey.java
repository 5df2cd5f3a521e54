package com.veldevel.ocp.backup.model.dto;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Access key of an OSS object storage account.
 */
@NoArgsConstructor
public class OssAccessKey extends ObjectStorageAccessKey {

    @Builder
    public OssAccessKey(String endpoint, String accessKeyId, String accessKeySecret) {
        super(endpoint, accessKeyId, accessKeySecret, null, null);
    }
}
