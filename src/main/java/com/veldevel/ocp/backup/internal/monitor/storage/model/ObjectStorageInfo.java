/*
 * Splits an object storage URL into scheme type, bucket and key, and keeps the URL, access key and
 * addressing model with them; a URL that does not fit the pattern makes the constructor throw
 * UnexpectedException.
 */
package com.veldevel.ocp.backup.internal.monitor.storage.model;

import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ObjectStorageInfo {
    private static final Pattern OBJECT_STORAGE_URL_REGX = Pattern
            .compile("^(oss|cos|obs|s3)://(.*?)/(.*)$");

    private String bucket;
    private String key;
    private String objectStorageType;
    private ObjectStorageAccessKey accessKey;
    private String addressingModel;
    private String url;

    public ObjectStorageInfo(String url, ObjectStorageAccessKey accessKey) {
        // The two-argument form leaves addressingModel null.
        this(url, accessKey, null);
    }

    public ObjectStorageInfo(String url, ObjectStorageAccessKey accessKey, String addressingModel) {
        this.url = url;
        this.accessKey = accessKey;
        this.addressingModel = addressingModel;
        Matcher matcher = OBJECT_STORAGE_URL_REGX.matcher(url);
        if (matcher.matches()) {
            this.objectStorageType = matcher.group(1);
            this.bucket = matcher.group(2);
            this.key = matcher.group(3);
        } else {
            throw new UnexpectedException(ErrorCode.SUCCESS,
                    new Object[] {String.format("unsupported object storage url format, %s", url)});
        }
    }
}
