package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.With;

import org.apache.commons.lang3.StringUtils;

/**
 * Access key of an object storage account (OSS, COS, OBS or S3). The subclasses name the storage
 * kind; appId is read by COS only and region by S3 only.
 */
@Data
@With
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectStorageAccessKey {

    private String endpoint;

    private String accessKeyId;

    @ToString.Exclude
    private String accessKeySecret;

    private String appId;

    private String region;

    /**
     * Trims every field in place.
     */
    public void trim() {
        endpoint = StringUtils.trim(endpoint);
        accessKeyId = StringUtils.trim(accessKeyId);
        accessKeySecret = StringUtils.trim(accessKeySecret);
        appId = StringUtils.trim(appId);
        region = StringUtils.trim(region);
    }
}
