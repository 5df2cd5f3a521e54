/*
 * Performs OBS file operations by building a new OBS client from the stored endpoint and
 * credentials on each call. The work is delegated to ObsUtils, and the client is closed through
 * ClientWrapper when the call returns or throws. Unlike the COS parser, it takes no protocol.
 * Every method except testStorage keeps the interface's throws Exception clause.
 */
package com.veldevel.ocp.backup.internal.data.file.common;

import com.obs.services.ObsClient;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.internal.utils.ObsUtils;

import java.util.List;

public class ObsBackupFileParser implements BackupFileParser {
    private final BackupStorageConnectInfo connectInfo;

    public ObsBackupFileParser(BackupStorageConnectInfo connectInfo) {
        this.connectInfo = connectInfo;
    }

    private ObsClient createClient(BackupStorageConnectInfo connectInfo) {
        return ObsUtils.createClient(connectInfo.getEndpoint(), connectInfo.getAccessKeyId(),
                connectInfo.getAccessKeySecret());
    }

    /**
     * testStorage and doesFileExist run the same existence check, so the storage counts as
     * available exactly when the object at uri is reported to exist.
     */
    @Override
    public boolean testStorage(String uri) {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            ObsClient obsClient = clientWrapper.getObsClient();
            return ObsUtils.objectExists(obsClient, uri);
        }
    }

    @Override
    public boolean doesFileExist(String uri) throws Exception {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            ObsClient obsClient = clientWrapper.getObsClient();
            return ObsUtils.objectExists(obsClient, uri);
        }
    }

    @Override
    public String getContentWithBreakLine(String uri) throws Exception {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            ObsClient obsClient = clientWrapper.getObsClient();
            return ObsUtils.getObjectContent(obsClient, uri);
        }
    }

    /**
     * Recursive and non-recursive listing differ only in the final flag passed to
     * ObsUtils.listObjects: true here, false in the non-recursive method.
     */
    @Override
    public List<String> getFileListRecursively(String uri) throws Exception {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            ObsClient obsClient = clientWrapper.getObsClient();
            return ObsUtils.listObjects(obsClient, uri, 3, true);
        }
    }

    @Override
    public List<String> getFileListNoRecursively(String uri) throws Exception {
        try (ClientWrapper clientWrapper = new ClientWrapper(createClient(connectInfo))) {
            ObsClient obsClient = clientWrapper.getObsClient();
            return ObsUtils.listObjects(obsClient, uri, 3, false);
        }
    }
}
