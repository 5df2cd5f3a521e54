/*
 * Performs COS file operations for one backup storage. Each call opens a new COS client from the
 * stored endpoint and credentials, lets CosUtils do the work, and closes the client through
 * ClientWrapper when the call returns or throws. The protocol is fixed at construction and used
 * for every client. None of these methods declares a checked exception, although the interface
 * allows them to.
 */
package com.veldevel.ocp.backup.internal.data.file.common;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.internal.utils.CosUtils;
import com.veldevel.s3.enums.Protocol;
import com.qcloud.cos.COSClient;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class CosBackupFileParser implements BackupFileParser {
    private final BackupStorageConnectInfo connectInfo;
    private final Protocol protocol;

    public CosBackupFileParser(BackupStorageConnectInfo connectInfo, Protocol protocol) {
        this.connectInfo = connectInfo;
        this.protocol = protocol;
    }

    private COSClient createClient(BackupStorageConnectInfo connectInfo) {
        return CosUtils.createClient(protocol, connectInfo.getEndpoint(), connectInfo.getAccessKeyId(),
                connectInfo.getAccessKeySecret());
    }

    /**
     * Uses the same existence check as doesFileExist, so the storage counts as available exactly
     * when the object at uri is reported to exist.
     */
    @Override
    public boolean testStorage(String uri) {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            COSClient cosClient = clientWrapper.getCosClient();
            return CosUtils.objectExists(cosClient, uri);
        }
    }

    @Override
    public boolean doesFileExist(String uri) {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            COSClient cosClient = clientWrapper.getCosClient();
            return CosUtils.objectExists(cosClient, uri);
        }
    }

    @Override
    public String getContentWithBreakLine(String uri) {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            COSClient cosClient = clientWrapper.getCosClient();
            return CosUtils.getObjectContent(cosClient, uri);
        }
    }

    /**
     * The two listing methods pass identical arguments to CosUtils.listObjects except the final
     * flag, which is true here and false in the non-recursive variant.
     */
    @Override
    public List<String> getFileListRecursively(String uri) {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            COSClient cosClient = clientWrapper.getCosClient();
            return CosUtils.listObjects(cosClient, uri, 3, true);
        }
    }

    @Override
    public List<String> getFileListNoRecursively(String uri) {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            COSClient cosClient = clientWrapper.getCosClient();
            return CosUtils.listObjects(cosClient, uri, 3, false);
        }
    }
}
