/*
 * Wraps an OBS SDK client for object-storage URIs: it creates a client from an endpoint and keys,
 * checks whether a URI exists as an object or as a directory prefix, reads an object as text and
 * lists keys under a prefix. Each helper splits the URI into bucket and key through
 * ObjectStoragePath before calling the client.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.obs.services.ObsClient;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObsObject;
import com.veldevel.ocp.backup.model.ObjectStoragePath;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

@Slf4j
public class ObsUtils {

    public static ObsClient createClient(String endpoint, String accessKeyId, String accessKeySecret) {
        ObsClient client = new ObsClient(accessKeyId, accessKeySecret, endpoint);
        log.info("OBS client created, endpoint={}, accessKeyId={}, hashCode={}",
                endpoint, accessKeyId, System.identityHashCode(client));
        return client;
    }

    public static boolean objectExists(ObsClient client, String uri) {
        ObjectStoragePath path = ObjectStoragePath.fromUri(uri);

        // headBucket answers the bucket question; a missing bucket returns false before any key
        // lookup.
        if (!client.headBucket(path.getBucketName())) {
            return false;
        }

        if (path.bucketOnly()) {
            return true;
        }

        if (client.doesObjectExist(path.getBucketName(), path.getKey())) {
            return true;
        }

        // With no exact object, the key is checked as a directory: a one-key listing under "key/"
        // that returns anything means, for example, that "logs" exists because "logs/1" does.
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(path.getBucketName());
        request.setPrefix(path.getKey() + "/");
        request.setMaxKeys(1);

        ObjectListing objectListing = client.listObjects(request);
        return !objectListing.getObjects().isEmpty();
    }

    @SneakyThrows
    public static String getObjectContent(ObsClient client, String uri) {
        ObjectStoragePath path = ObjectStoragePath.fromUri(uri);
        ObsObject object = client.getObject(path.getBucketName(), path.getKey());
        // The whole object is read into a UTF-8 string. The stream is closed even on failure, and
        // @SneakyThrows rethrows the checked IOException unchanged.
        try (InputStream inputStream = object.getObjectContent()) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }

    public static List<String> listObjects(ObsClient client, String uri, int type, boolean recursive) {
        ObjectStoragePath path = ObjectStoragePath.fromUri(uri);
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(path.getBucketName());
        request.setPrefix(path.bucketOnly() ? null : path.getKey() + "/");
        if (!recursive) {
            request.setDelimiter("/");
        }
        request.setMaxKeys(1000);

        List<String> keys = new ArrayList<>();
        ObjectListing objectListing;
        do {
            objectListing = client.listObjects(request);
            // type bit 1 collects object keys, bit 2 collects common prefixes
            if ((type & 1) != 0) {
                objectListing.getObjects().stream().map(ObsObject::getObjectKey).forEach(keys::add);
            }
            if ((type & 2) != 0) {
                keys.addAll(objectListing.getCommonPrefixes());
            }
            // Paging follows the next marker, 1000 keys per call, until a page is not truncated.
            // Common prefixes come back only when the delimiter is set, that is, when recursive is
            // false.
            String nextMarker = objectListing.getNextMarker();
            request.setMarker(nextMarker);
        } while (objectListing.isTruncated());

        return keys.stream().map(path::withKey).map(ObjectStoragePath::toUri).collect(Collectors.toList());
    }

}
