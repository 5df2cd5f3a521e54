package com.veldevel.backup.core.utils;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.veldevel.ocp.backup.model.ObjectStoragePath;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

/**
 * OSS helpers of the backup core. Client creation and URI parsing are those of the service's own
 * {@link com.veldevel.ocp.backup.internal.utils.OssUtils} and {@link ObjectStoragePath}; this
 * class adds deleting everything under a URI.
 */
@Slf4j
public class OssUtils {

    private static final int MAX_KEYS_PER_CALL = 1000;

    private OssUtils() {
    }

    public static OSSClient createClient(String endpoint, String accessKeyId, String accessKeySecret,
            boolean supportCname) {
        return com.veldevel.ocp.backup.internal.utils.OssUtils.createClient(endpoint, accessKeyId, accessKeySecret,
                supportCname);
    }

    /**
     * Deletes the object named by the URI ("oss://bucket/key" or "bucket/key") and every object
     * under "key/". A bucket-only URI is refused, so a whole bucket is never emptied.
     */
    public static void deleteAllObjects(OSSClient client, String uri) {
        ObjectStoragePath path = ObjectStoragePath.fromUri(uri);
        Validate.isTrue(!path.bucketOnly(), "refuse to delete a whole bucket: %s", uri);
        String bucket = path.getBucketName();
        String key = path.getKey();
        if (client.doesObjectExist(bucket, key)) {
            client.deleteObject(bucket, key);
        }
        ListObjectsRequest request = new ListObjectsRequest(bucket);
        request.setPrefix(key + "/");
        request.setMaxKeys(MAX_KEYS_PER_CALL);
        long deleted = 0;
        ObjectListing listing;
        do {
            listing = client.listObjects(request);
            List<String> keys = listing.getObjectSummaries().stream().map(OSSObjectSummary::getKey)
                    .collect(Collectors.toList());
            if (!keys.isEmpty()) {
                client.deleteObjects(new DeleteObjectsRequest(bucket).withKeys(keys).withQuiet(true));
                deleted += keys.size();
            }
            request.setMarker(listing.getNextMarker());
        } while (listing.isTruncated());
        log.info("deleted {} objects under {}", deleted, uri);
    }

    /**
     * A parsed OSS URI: bucket and object key.
     */
    public static final class OssPath {

        private final ObjectStoragePath path;

        private OssPath(ObjectStoragePath path) {
            this.path = path;
        }

        /**
         * Parses "oss://bucket/key" or "bucket/key".
         */
        public static OssPath fromUri(String uri) {
            return new OssPath(ObjectStoragePath.fromUri(uri));
        }

        public String getKey() {
            return path.getKey();
        }

        /**
         * True when the URI names only a bucket.
         */
        public boolean bucketOnly() {
            return path.bucketOnly();
        }

        @Override
        public String toString() {
            return path.toString();
        }
    }
}
