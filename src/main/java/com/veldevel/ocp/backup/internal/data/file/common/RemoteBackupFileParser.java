/*
 * Serves backup-file questions by asking agents on a list of hosts through
 * BackupHostOperationService instead of talking to storage directly. Every call funnels through
 * templateOfRemoteAgentOperation, which tries hosts in list order and returns the first result
 * that comes back without an exception. A fixed fallback value is used when all hosts throw.
 * Listings come back relative to the storage root and are turned into full paths by prefixing the
 * connect info's root path.
 */
package com.veldevel.ocp.backup.internal.data.file.common;

import com.veldevel.ocp.backup.internal.agent.BackupHostOperationService;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.executor.model.backup.ListPhysicalFileMode;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoteBackupFileParser implements BackupFileParser {

    protected final RemoteBackupStorageConnectInfo connectInfo;
    protected final BackupHostOperationService backupHostOperationService;

    public RemoteBackupFileParser(RemoteBackupStorageConnectInfo connectInfo,
            BackupHostOperationService backupHostOperationService) {
        this.connectInfo = connectInfo;
        this.backupHostOperationService = backupHostOperationService;
    }

    // Tries each host in turn; falls back to errorFunction when every host fails.
    private <T> T templateOfRemoteAgentOperation(Function<Long, T> normalFunction,
            Function<Long, T> errorFunction) {
        // An empty host list skips the loop and goes straight to errorFunction. errorFunction
        // always receives null because no host succeeded, so fallback lambdas must not use their
        // argument.
        List<Long> hostIdList = connectInfo.getHostIdList();
        for (Long hostId : hostIdList) {
            try {
                return normalFunction.apply(hostId);
            } catch (Exception e) {
                // Only the lambda's class and the exception are logged, not the host id. The loop
                // then moves on to the next host.
                log.warn("{}", normalFunction.getClass(), e);
            }
        }
        return errorFunction.apply(null);
    }

    @Override
    public boolean testStorage(String uri) {
        // A host that answers false ends the loop with false. Further hosts are tried only when
        // one throws, and false is also the fallback when all of them throw.
        return templateOfRemoteAgentOperation(hostId -> backupHostOperationService
                .testBackupStorage(hostId, connectInfo, uri), hostId -> false);
    }

    @Override
    public boolean doesFileExist(String uri) {
        // Existence is answered by the same per-host storage test, with the same fallback of
        // false.
        return testStorage(uri);
    }

    @Override
    public String getContentWithBreakLine(String uri) {
        throw new NotImplementedException();
    }

    @Override
    public List<String> getFileListRecursively(String uri) {
        // Each returned name is prefixed with rootPath plus a slash; for example, root /backup and
        // file a/b.dat become /backup/a/b.dat. The empty-list fallback yields an empty result.
        return templateOfRemoteAgentOperation(hostId -> backupHostOperationService
                .listPhysicalBackupFiles(hostId, connectInfo, uri, ListPhysicalFileMode.ALL),
                hostId -> Collections.emptyList())
                .stream().map(file -> connectInfo.getRootPath() + "/" + file)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getFileListNoRecursively(String uri) {
        return templateOfRemoteAgentOperation(hostId -> backupHostOperationService
                .listPhysicalBackupFiles(hostId, connectInfo, StringUtils.appendIfMissing(uri, "/", "/"),
                        ListPhysicalFileMode.ONLY_DIRECT),
                hostId -> Collections.emptyList())
                .stream().map(file -> connectInfo.getRootPath() + "/" + file)
                .collect(Collectors.toList());
    }
}
