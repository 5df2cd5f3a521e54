/*
 * Creates COS SDK clients from an endpoint string and key pair, and runs existence checks, reads
 * and listings against object-storage URIs. createClient chooses the public-cloud or private-cloud
 * set-up by whether the endpoint matches the public region pattern, and each set-up extracts a
 * region name with its own regular expression. The object helpers split a URI into bucket and key
 * through ObjectStoragePath and call the client; listings page through results and return URIs.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.veldevel.ocp.backup.model.ObjectStoragePath;
import com.veldevel.s3.enums.Protocol;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.COSObjectInputStream;
import com.qcloud.cos.model.COSObjectSummary;
import com.qcloud.cos.model.ListObjectsRequest;
import com.qcloud.cos.model.ObjectListing;
import com.qcloud.cos.region.Region;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class CosUtils {

    /**
     * Matches endpoints such as "cos.ap-east.x.y", where a label begins with "ap-"; group 2
     * captures that label, here "ap-east", as the region.
     */
    private static final Pattern COS_REGION_PATTERN = Pattern.compile("^([^-.]+.)*(ap-[^-.]+)(.[^-.]+)*$");
    /**
     * Private endpoints must start with "cos."; group 2 takes the next label, so "cos.r1.x.y"
     * yields region "r1".
     */
    private static final Pattern CSP_REGION_PATTERN = Pattern.compile("^(cos.)([^-.]+)(.[^-.]+)*$");
    /**
     * Only HTTPS and HTTP have entries, so any other protocol value looks up null.
     */
    private static final Map<Protocol, HttpProtocol> PROTOCOL = new HashMap<>(2);
    static {
        PROTOCOL.put(Protocol.HTTPS, HttpProtocol.https);
        PROTOCOL.put(Protocol.HTTP, HttpProtocol.http);
    }


    public static COSClient createClient(String endpoint, String accessKeyId, String accessKeySecret) {
        return createClient(Protocol.HTTPS, endpoint, accessKeyId, accessKeySecret);
    }

    public static COSClient createClient(Protocol protocol, String endpoint, String accessKeyId, String accessKeySecret) {
        // An endpoint that fails the public pattern takes the private path. That path throws
        // IllegalArgumentException through Validate if the endpoint also fails the private
        // pattern.
        if (isPublicCloud(endpoint)) {
            return createPublicCloudClient(protocol, endpoint, accessKeyId, accessKeySecret);
        } else {
            return createPrivateCloudClient(protocol, endpoint, accessKeyId, accessKeySecret);
        }
    }

    private static boolean isPublicCloud(String endpoint) {
        Matcher matcher = COS_REGION_PATTERN.matcher(endpoint);
        return matcher.matches();
    }

    public static COSClient createPublicCloudClient(String endpoint, String accessKeyId, String accessKeySecret) {
        return createPublicCloudClient(Protocol.HTTPS, endpoint, accessKeyId, accessKeySecret);
    }

    public static COSClient createPublicCloudClient(Protocol protocol, String endpoint, String accessKeyId,
            String accessKeySecret) {
        String regionName = parseRegionNameFromEndpointForPublicCloud(endpoint);
        Region region = new Region(regionName);
        ClientConfig clientConfig = new ClientConfig(region);
        // No endpoint builder is set here, unlike the private path, so the endpoint string is used
        // only to derive the region and for the log line.
        clientConfig.setHttpProtocol(PROTOCOL.get(protocol));
        BasicCOSCredentials credentials = new BasicCOSCredentials(accessKeyId, accessKeySecret);
        COSClient client = new COSClient(credentials, clientConfig);
        log.info("COS client created, endpoint={}, regionName={}, accessKeyId={}, hashCode={}",
                endpoint, regionName, accessKeyId, System.identityHashCode(client));
        return client;
    }

    public static COSClient createPrivateCloudClient(String endpoint, String accessKeyId, String accessKeySecret) {
        return createPrivateCloudClient(Protocol.HTTPS, endpoint, accessKeyId, accessKeySecret);
    }

    public static COSClient createPrivateCloudClient(Protocol protocol, String endpoint, String accessKeyId,
            String accessKeySecret) {
        String regionName = parseRegionNameFromEndpointForPrivateCloud(endpoint);
        Region region = new Region(regionName);
        ClientConfig clientConfig = new ClientConfig(region);
        clientConfig.setHttpProtocol(PROTOCOL.get(protocol));
        clientConfig.setEndpointBuilder(new SelfDefinedEndpointBuilder(regionName, endpoint));
        BasicCOSCredentials credentials = new BasicCOSCredentials(accessKeyId, accessKeySecret);
        COSClient client = new COSClient(credentials, clientConfig);
        log.info("COS client created, endpoint={}, regionName={}, accessKeyId={}, hashCode={}",
                endpoint, regionName, accessKeyId, System.identityHashCode(client));
        return client;
    }

    private static String parseRegionNameFromEndpointForPublicCloud(String endpoint) {
        Matcher matcher = COS_REGION_PATTERN.matcher(endpoint);
        boolean matches = matcher.matches();
        Validate.isTrue(matches, "cannot extract region name from endpoint: %s", endpoint);
        return matcher.group(2);
    }

    private static String parseRegionNameFromEndpointForPrivateCloud(String endpoint) {
        Matcher matcher = CSP_REGION_PATTERN.matcher(endpoint);
        boolean matches = matcher.matches();
        Validate.isTrue(matches, "cannot extract region name from endpoint: %s", endpoint);
        return matcher.group(2);
    }

    public static boolean objectExists(COSClient client, String uri) {
        ObjectStoragePath path = ObjectStoragePath.fromUri(uri);

        if (!client.doesBucketExist(path.getBucketName())) {
            return false;
        }

        if (path.bucketOnly()) {
            return true;
        }

        // An exact key match counts as existing; otherwise the key is treated as a directory, and
        // one listed object under "key/" is enough. Example: with no object "backup" but an object
        // "backup/a", the one-key listing is non-empty and the result is true.
        if (client.doesObjectExist(path.getBucketName(), path.getKey())) {
            return true;
        }

        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(path.getBucketName());
        request.setPrefix(path.getKey() + "/");
        request.setMaxKeys(1);

        ObjectListing objectListing = client.listObjects(request);
        return !objectListing.getObjectSummaries().isEmpty();
    }

    @SneakyThrows
    public static String getObjectContent(COSClient client, String uri) {
        ObjectStoragePath path = ObjectStoragePath.fromUri(uri);
        COSObject object = client.getObject(path.getBucketName(), path.getKey());
        try (COSObjectInputStream inputStream = object.getObjectContent()) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }

    public static List<String> listObjects(COSClient client, String uri, int type, boolean recursive) {
        ObjectStoragePath basePath = ObjectStoragePath.fromUri(uri);
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(basePath.getBucketName());
        // A bucket-only URI lists from the root; otherwise "/" is appended, so "dir" lists
        // "dir/..." and not "dir2/...".
        request.setPrefix(basePath.bucketOnly() ? null : basePath.getKey() + "/");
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
                objectListing.getObjectSummaries().stream().map(COSObjectSummary::getKey).forEach(keys::add);
            }
            if ((type & 2) != 0) {
                keys.addAll(objectListing.getCommonPrefixes());
            }
            // The next marker carries the position into the following request. The loop runs at
            // least once, even for an empty listing, and stops when a page is not truncated, so
            // 2500 keys take three calls.
            String nextMarker = objectListing.getNextMarker();
            request.setMarker(nextMarker);
        } while (objectListing.isTruncated());

        // Listing keys are full keys; each is mapped back to a URI on the same bucket through
        // withKey and toUri.
        return keys.stream().map(basePath::withKey).map(ObjectStoragePath::toUri).collect(Collectors.toList());
    }

}
