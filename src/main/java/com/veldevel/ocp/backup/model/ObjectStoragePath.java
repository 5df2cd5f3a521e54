package com.veldevel.ocp.backup.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

import org.apache.commons.lang3.StringUtils;

/**
 * An object storage location split into scheme, bucket and object key, e.g. "oss://bucket/a/b"
 * into "oss", "bucket" and "a/b". The key has no leading or trailing '/'; it is empty for the
 * bucket itself.
 */
@Data
@With
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStoragePath {

    private static final String SCHEME_SEPARATOR = "://";
    private static final String PATH_SEPARATOR = "/";

    /**
     * The scheme without "://", e.g. "oss"; null when the location had none.
     */
    private String scheme;

    private String bucketName;

    private String key;

    /**
     * Parses "scheme://bucket/key"; the scheme may be missing, as in "bucket/key".
     */
    public static ObjectStoragePath fromUri(String uri) {
        String rest = StringUtils.trimToEmpty(uri);
        String scheme = null;
        int schemeEnd = rest.indexOf(SCHEME_SEPARATOR);
        if (schemeEnd >= 0) {
            scheme = rest.substring(0, schemeEnd);
            rest = rest.substring(schemeEnd + SCHEME_SEPARATOR.length());
        }
        rest = StringUtils.stripStart(rest, PATH_SEPARATOR);
        String bucketName = StringUtils.substringBefore(rest, PATH_SEPARATOR);
        String key = rest.contains(PATH_SEPARATOR) ? StringUtils.substringAfter(rest, PATH_SEPARATOR) : "";
        key = StringUtils.strip(key, PATH_SEPARATOR);
        return new ObjectStoragePath(scheme, bucketName, key);
    }

    /**
     * Whether the location is the bucket itself, with no object key.
     */
    public boolean bucketOnly() {
        return StringUtils.isEmpty(key);
    }

    /**
     * The location as "scheme://bucket/key", without the scheme part when there is no scheme.
     */
    public String toUri() {
        StringBuilder uri = new StringBuilder();
        if (scheme != null) {
            uri.append(scheme).append(SCHEME_SEPARATOR);
        }
        uri.append(bucketName);
        if (StringUtils.isNotEmpty(key)) {
            uri.append(PATH_SEPARATOR).append(key);
        }
        return uri.toString();
    }
}
