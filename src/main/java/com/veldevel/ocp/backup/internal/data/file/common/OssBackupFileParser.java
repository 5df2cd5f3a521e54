/*
 * Answers backup-file questions against Alibaba Cloud OSS. For every call it builds a fresh OSS
 * client from the stored endpoint and access key pair, then delegates to OssUtils. Each public
 * method holds its client in a ClientWrapper inside try-with-resources, so the wrapper is closed
 * when the method returns or throws and no client outlives a call. Existence checks, content reads
 * and listings pass the full object URI straight through. Only the storage test parses the URI
 * into an ObjectStoragePath first.
 */
package com.veldevel.ocp.backup.internal.data.file.common;

import com.aliyun.oss.OSSClient;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.internal.utils.OssUtils;
import com.veldevel.ocp.backup.model.ObjectStoragePath;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class OssBackupFileParser implements BackupFileParser {
    private final BackupStorageConnectInfo connectInfo;
    /**
     * Passed through to OssUtils.createClient on every call; the instance keeps no client of its
     * own between calls.
     */
    private final boolean supportCname;

    public OssBackupFileParser(BackupStorageConnectInfo connectInfo, boolean supportCname) {
        this.connectInfo = connectInfo;
        this.supportCname = supportCname;
    }

    /**
     * Reads endpoint and credentials from the given connect info each time a client is built, so
     * every operation works from the values that object holds at that moment.
     */
    private OSSClient createClient(BackupStorageConnectInfo connectInfo, boolean supportCname) {
        return OssUtils.createClient(connectInfo.getEndpoint(), connectInfo.getAccessKeyId(),
                connectInfo.getAccessKeySecret(), supportCname);
    }

    @Override
    public boolean testStorage(String uri) {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo, supportCname))) {
            OSSClient ossClient = clientWrapper.getOssClient();
            ObjectStoragePath path = ObjectStoragePath.fromUri(uri);
            // A URI that names only a bucket has no object to look up, so connectivity is checked
            // against the bucket itself. Any other URI is tested by whether that exact object
            // exists.
            if (path.bucketOnly()) {
                return OssUtils.testBucketConnect(ossClient, path.getBucketName());
            }
            return OssUtils.objectExists(ossClient, uri);

        }
    }

    @Override
    public boolean doesFileExist(String uri) {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo, supportCname))) {
            OSSClient ossClient = clientWrapper.getOssClient();
            return OssUtils.objectExists(ossClient, uri);

        }
    }

    @Override
    public String getContentWithBreakLine(String uri) {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo, supportCname))) {
            OSSClient ossClient = clientWrapper.getOssClient();
            return OssUtils.getObjectContent(ossClient, uri);
        }
    }

    @Override
    public List<String> getFileListRecursively(String uri) {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo, supportCname))) {
            OSSClient ossClient = clientWrapper.getOssClient();
            // The final argument true asks for a recursive listing. getFileListNoRecursively makes
            // the same call with false.
            return OssUtils.listObjects(ossClient, uri, 3, true);

        }
    }

    @Override
    public List<String> getFileListNoRecursively(String uri) {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo, supportCname))) {
            OSSClient ossClient = clientWrapper.getOssClient();
            return OssUtils.listObjects(ossClient, uri, 3, false);
        }
    }

}
