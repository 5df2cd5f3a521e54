/*
 * Wraps an OSS SDK client for object-storage URIs. It covers client creation with optional CNAME
 * support, existence checks for objects and directory-style prefixes, reading text, paged listing,
 * creating empty objects or directory markers, and a bucket connectivity probe. URIs are split
 * into bucket and key by ObjectStoragePath, and createObject reuses objectExists to skip writes
 * for URIs that already exist.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.BucketInfo;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.PutObjectRequest;
import com.veldevel.ocp.backup.model.ObjectStoragePath;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

@Slf4j
public class OssUtils {

    public static OSSClient createClient(String endpoint, String accessKeyId, String accessKeySecret, boolean supportCname) {
        ClientConfiguration config = new ClientConfiguration();
        // supportCname goes straight into the SDK configuration; the log line includes it with the
        // endpoint and key id, but not the secret.
        config.setSupportCname(supportCname);
        OSSClient client = new OSSClient(endpoint, accessKeyId, accessKeySecret, config);
        log.info("OSS client created, endpoint={}, accessKeyId={}, supportCname={}, hashCode={}",
                endpoint, accessKeyId, supportCname, System.identityHashCode(client));
        return client;
    }

    public static boolean objectExists(OSSClient client, String uri) {
        ObjectStoragePath path = ObjectStoragePath.fromUri(uri);

        if (!client.doesBucketExist(path.getBucketName())) {
            return false;
        }

        if (path.bucketOnly()) {
            return true;
        }

        if (client.doesObjectExist(path.getBucketName(), path.getKey())) {
            return true;
        }

        // Falls back to a directory check: one key listed under "key/" is enough, so "dir" counts
        // as existing when only "dir/x" is stored.
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(path.getBucketName());
        request.setPrefix(path.getKey() + "/");
        request.setMaxKeys(1);

        ObjectListing objectListing = client.listObjects(request);
        return !objectListing.getObjectSummaries().isEmpty();
    }

    @SneakyThrows
    public static String getObjectContent(OSSClient client, String uri) {
        ObjectStoragePath path = ObjectStoragePath.fromUri(uri);
        OSSObject object = client.getObject(path.getBucketName(), path.getKey());
        try (InputStream inputStream = object.getObjectContent()) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }

    public static List<String> listObjects(OSSClient client, String uri, int type, boolean recursive) {
        ObjectStoragePath basePath = ObjectStoragePath.fromUri(uri);
        log.debug("oss basePath={}", basePath);
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(basePath.getBucketName());
        // The prefix is set only for a non-empty key, and an empty key lists the whole bucket. Any
        // other key gets "/" appended, so "a" does not also match "ab".
        if (!Objects.equals(basePath.getKey(), "")) {
            request.setPrefix(basePath.getKey() + "/");
        }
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
                objectListing.getObjectSummaries().stream().map(OSSObjectSummary::getKey).forEach(keys::add);
            }
            if ((type & 2) != 0) {
                keys.addAll(objectListing.getCommonPrefixes());
            }
            // Follows the next marker page by page, 1000 keys per request, until a page is not
            // truncated; with type 3, one page can add both objects and prefixes.
            String nextMarker = objectListing.getNextMarker();
            request.setMarker(nextMarker);
        } while (objectListing.isTruncated());

        return keys.stream().map(basePath::withKey).map(ObjectStoragePath::toUri).collect(Collectors.toList());
    }

    public static void createObject(OSSClient client, String uri, int type) {
        ObjectStoragePath basePath = ObjectStoragePath.fromUri(uri);
        String key = basePath.getKey();
        // Type 2 writes a directory marker: key "dir" becomes "dir/" with a zero-byte body. Any
        // other type writes a zero-byte object under the unchanged key.
        if (type == 2) {
            key += "/";
        }
        PutObjectRequest putObjectRequest = new PutObjectRequest(
            basePath.getBucketName(), key, new ByteArrayInputStream(new byte[0]));
        // The check runs on the original URI, so a directory request for "dir" is skipped when
        // "dir" exists as an object or has any child under "dir/".
        if (objectExists(client, uri)) {
            log.info("{} already exists", uri);
            return;
        }

        client.putObject(putObjectRequest);
        log.info("created {} success", uri);
    }

    public static boolean testBucketConnect(OSSClient ossClient, String bucketName) {
        // Only OSSException is caught, logged and turned into false; other runtime exceptions from
        // the call propagate to the caller.
        try {
            BucketInfo bucketInfo = ossClient.getBucketInfo(bucketName);
            // Any non-null bucket info counts as a successful connection.
            return bucketInfo != null;
        } catch (OSSException e) {
            log.error("test storage failed", e);
            return false;
        }
    }
}
