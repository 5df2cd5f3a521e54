package com.veldevel.ocp.backup.model.dto;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Access key of an OBS object storage account.
 */
@NoArgsConstructor
public class ObsAccessKey extends ObjectStorageAccessKey {

    @Builder
    public ObsAccessKey(String endpoint, String accessKeyId, String accessKeySecret) {
        super(endpoint, accessKeyId, accessKeySecret, null, null);
    }
}
