/*
 * Helpers for S3-compatible object storage, all built on an OceanBaseS3 client. Each operation
 * parses its URI with ObjectStoragePath into a bucket and a key before calling the client. Callers
 * get a client from createClient, which defaults to HTTPS, and pass it in. They can then probe a
 * bucket or object, read an object as text, or list keys under a directory-like prefix.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.veldevel.ocp.backup.model.ObjectStoragePath;
import com.veldevel.s3.client.OceanBaseS3;
import com.veldevel.s3.client.S3ClientBuilder;
import com.veldevel.s3.enums.Protocol;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

@Slf4j
public class S3Utils {

    /**
     * Any exception from headBucket, whether a missing bucket, denied access or a network error,
     * is logged and reported as false rather than thrown.
     */
    public static boolean bucketExists(OceanBaseS3 client, String uri) {
        ObjectStoragePath path = ObjectStoragePath.fromUri(uri);
        HeadBucketRequest request = new HeadBucketRequest(path.getBucketName());
        try {
            client.headBucket(request);
            return true;
        } catch (Exception e) {
            log.warn("head bucket failed caused by {}", e.getMessage());
            return false;
        }
    }

    public static OceanBaseS3 createClient(String region, String endpoint, String accessKeyId, String accessKeySecret) {
        return createClient(Protocol.HTTPS, region, endpoint, accessKeyId, accessKeySecret);
    }

    public static OceanBaseS3 createClient(Protocol protocol, String region, String endpoint, String accessKeyId,
            String accessKeySecret) {
        return new S3ClientBuilder().buildClient(protocol, region, endpoint, accessKeyId, accessKeySecret);
    }

    public static boolean objectExists(OceanBaseS3 client, String uri) {
        ObjectStoragePath path = ObjectStoragePath.fromUri(uri);
        if (!client.doesBucketExistV2(path.getBucketName())) {
            return false;
        }
        // A URI naming only a bucket counts as existing once the bucket is found.
        if (path.bucketOnly()) {
            return true;
        }
        if (client.doesObjectExist(path.getBucketName(), path.getKey())) {
            return true;
        }
        // When no object has the exact key, the key is treated as a directory. Example: with key
        // "a/b" missing but "a/b/c" present, the one-key listing under "a/b/" is non-empty and the
        // method returns true.
        ListObjectsV2Request request = new ListObjectsV2Request();
        request.setBucketName(path.getBucketName());
        request.setPrefix(path.getKey() + "/");
        request.setMaxKeys(1);
        ListObjectsV2Result objectsResult = client.listObjectsV2(request);
        return !objectsResult.getObjectSummaries().isEmpty();
    }

    @SneakyThrows
    public static String getObjectContent(OceanBaseS3 client, String uri) {
        ObjectStoragePath path = ObjectStoragePath.fromUri(uri);
        try (S3Object object = client.getObject(path.getBucketName(), path.getKey());
                InputStream inputStream = object.getObjectContent()) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }

    /**
     * Bit 1 of type collects object keys and bit 2 collects common prefixes, so 3 returns both.
     * Results come back as full URIs in the same bucket, built with path::withKey.
     */
    public static List<String> listObjects(OceanBaseS3 client, String uri, int type, boolean recursive) {
        ObjectStoragePath path = ObjectStoragePath.fromUri(uri);
        ListObjectsV2Request request = new ListObjectsV2Request();
        request.setBucketName(path.getBucketName());
        // A null prefix lists the whole bucket. Otherwise the trailing "/" keeps sibling keys such
        // as "a/bc" out of a listing for "a/b".
        request.setPrefix(path.bucketOnly() ? null : path.getKey() + "/");
        // Without the "/" delimiter, nested keys come back flat and no common prefixes are
        // produced, so bit 2 of type only yields results when recursive is false.
        if (!recursive) {
            request.setDelimiter("/");
        }
        request.setMaxKeys(1000);
        List<String> keys = new ArrayList<>();
        ListObjectsV2Result objectsResult;
        // Pages of up to 1000 keys are fetched. Each page's continuation token is passed to the
        // next request until the result is no longer truncated.
        do {
            objectsResult = client.listObjectsV2(request);
            if ((type & 1) != 0) {
                objectsResult.getObjectSummaries().stream()
                        .map(S3ObjectSummary::getKey)
                        .forEach(keys::add);
            }
            if ((type & 2) != 0) {
                keys.addAll(objectsResult.getCommonPrefixes());
            }
            String token = objectsResult.getNextContinuationToken();
            request.setContinuationToken(token);
        } while (objectsResult.isTruncated());
        return keys.stream()
                .map(path::withKey)
                .map(ObjectStoragePath::toUri)
                .collect(Collectors.toList());
    }

}
