/*
 * Answers backup-file questions against S3-compatible storage. For every call it builds a new
 * OceanBaseS3 client from the connect info and the protocol given at construction, then delegates
 * to S3Utils. Each method holds the client in a ClientWrapper inside try-with-resources, so the
 * wrapper is closed whenever the method exits. All methods pass the full URI through unchanged.
 */
package com.veldevel.ocp.backup.internal.data.file.common;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.internal.utils.S3Utils;
import com.veldevel.s3.client.OceanBaseS3;
import com.veldevel.s3.enums.Protocol;

import java.util.List;

public class S3BackupFileParser implements BackupFileParser{
    private final BackupStorageConnectInfo connectInfo;
	/**
	 * Selects the protocol for every client this parser creates and stays fixed for the life of
	 * the instance.
	 */
	private final Protocol protocol;

    public S3BackupFileParser(BackupStorageConnectInfo connectInfo, Protocol protocol) {
        this.connectInfo = connectInfo;
		this.protocol = protocol;
    }

    /**
     * Region, endpoint and keys are read from the connect info on each call, in the order
     * S3Utils.createClient takes them.
     */
    private OceanBaseS3 createClient(BackupStorageConnectInfo connectInfo) {
        return S3Utils.createClient(protocol,connectInfo.getRegion(), connectInfo.getEndpoint(), connectInfo.getAccessKeyId(),
                connectInfo.getAccessKeySecret());
    }

    @Override
    public boolean testStorage(String uri) {
        // A bucket-only URI gets no special case here, so the storage test is the same
        // object-existence check that doesFileExist performs.
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            OceanBaseS3 s3Client = clientWrapper.getS3Client();
            return S3Utils.objectExists(s3Client, uri);
        }
    }

    @Override
    public boolean doesFileExist(String uri) throws Exception {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            OceanBaseS3 s3Client = clientWrapper.getS3Client();
            return S3Utils.objectExists(s3Client, uri);
        }
    }

    @Override
    public String getContentWithBreakLine(String uri) throws Exception {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            OceanBaseS3 s3Client = clientWrapper.getS3Client();
            return S3Utils.getObjectContent(s3Client, uri);
        }
    }

    @Override
    public List<String> getFileListRecursively(String uri) throws Exception {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            OceanBaseS3 s3Client = clientWrapper.getS3Client();
            // The final argument selects a recursive listing. getFileListNoRecursively passes
            // false and is otherwise identical.
            return S3Utils.listObjects(s3Client, uri, 3, true);
        }
    }

    @Override
    public List<String> getFileListNoRecursively(String uri) throws Exception {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            OceanBaseS3 s3Client = clientWrapper.getS3Client();
            return S3Utils.listObjects(s3Client, uri, 3, false);
        }
    }
}
