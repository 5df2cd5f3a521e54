package com.veldevel.ocp.backup.model.dto;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Access key of a COS object storage account, which also names the account's appId.
 */
@NoArgsConstructor
public class CosAccessKey extends ObjectStorageAccessKey {

    @Builder
    public CosAccessKey(String endpoint, String accessKeyId, String accessKeySecret, String appId) {
        super(endpoint, accessKeyId, accessKeySecret, appId, null);
    }
}
