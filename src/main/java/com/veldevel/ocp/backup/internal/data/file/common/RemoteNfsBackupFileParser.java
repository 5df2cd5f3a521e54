/*
 * Reads backup files on NFS storage through agents on a list of hosts, building on
 * NfsBackupFileParser for its inherited preCheck and getValidPath. Each method here normalizes the
 * URI with getValidPath, builds one request object and hands a lambda to
 * accessBackupFileForOneHost. That helper creates an AgentExecutor for each host in list order
 * until one call returns. The content and listing methods run preCheck on the raw URI before
 * normalizing it; the existence check does not. When no host answers, callers get an
 * UnexpectedException rather than an empty or false result.
 */
package com.veldevel.ocp.backup.internal.data.file.common;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.backup.DumpBackupFileResult;
import com.veldevel.ocp.executor.model.backup.FindBackupFileResult;
import com.veldevel.ocp.executor.model.backup.request.CheckBackupFileExistsRequest;
import com.veldevel.ocp.executor.model.backup.request.DumpLogicalBackupFileRequest;
import com.veldevel.ocp.executor.model.backup.request.FindBackupFileRequest;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
class RemoteNfsBackupFileParser extends NfsBackupFileParser {

    private final RemoteExecutorFactory remoteExecutorFactory;
    /**
     * Hosts are tried in this order and the first one that answers wins, so the order sets which
     * agent is preferred.
     */
    private final List<Long> hostIdList;

    public RemoteNfsBackupFileParser(RemoteExecutorFactory remoteExecutorFactory,
            List<Long> hostIdList) {
        this.remoteExecutorFactory = remoteExecutorFactory;
        this.hostIdList = hostIdList;
    }

    @Override
    public boolean doesFileExist(String uri) throws Exception {
        log.debug("RemoteBackupFileParser.doesFileExist, uri = {}", uri);
        String validPath = getValidPath(uri);
        // The request is built once outside the lambda and reused for every host that is tried.
        CheckBackupFileExistsRequest request = new CheckBackupFileExistsRequest(validPath);
        return accessBackupFileForOneHost(hostIdList, validPath, hostId -> {
            // A new executor is created per attempt. A runtime failure while creating it counts as
            // that host failing, and the next host is tried.
            AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
            return agentExecutor.checkBackupFileExists(request);
        });
    }

    @Override
    public String getContentWithBreakLine(String uri) throws Exception {
        log.debug("RemoteBackupFileParser.getContentWithBreakLine, uri = {}", uri);
        preCheck(uri);
        String validPath = getValidPath(uri);
        DumpLogicalBackupFileRequest request = new DumpLogicalBackupFileRequest(validPath);
        DumpBackupFileResult dumpBackupFileResult =
                accessBackupFileForOneHost(hostIdList, validPath, hostId -> {
                    AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
                    return agentExecutor.dumpLogicalBackupFile(request);
                });
        // The content comes from the first host whose dump call returned, not from several hosts
        // combined.
        return dumpBackupFileResult.getContent();
    }

    @Override
    public List<String> getFileListRecursively(String uri) throws Exception {
        log.debug("RemoteBackupFileParser.getFileListRecursively, uri = {}", uri);
        preCheck(uri);
        String validPath = getValidPath(uri);
        FindBackupFileRequest request = FindBackupFileRequest.builder()
                .path(validPath).recursive(true).build();
        FindBackupFileResult findBackupFileResult =
                accessBackupFileForOneHost(hostIdList, validPath, hostId -> {
                    AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
                    return agentExecutor.findBackupFile(request);
                });
        // Null, empty and whitespace-only entries are dropped; for example, entries "a", "", " "
        // and "b" yield just "a" and "b".
        return findBackupFileResult.getFiles().stream()
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    @Override
    public List<String> getFileListNoRecursively(String uri) throws Exception {
        log.debug("RemoteBackupFileParser.getFileListNoRecursively, uri = {}", uri);
        preCheck(uri);
        String validPath = getValidPath(uri);
        // Same request shape as the recursive listing, except recursive is false.
        FindBackupFileRequest request = FindBackupFileRequest.builder()
                .path(validPath).recursive(false).build();
        FindBackupFileResult findBackupFileResult =
                accessBackupFileForOneHost(hostIdList, validPath, hostId -> {
                    AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
                    return agentExecutor.findBackupFile(request);
                });
        return findBackupFileResult.getFiles().stream()
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    // Returns the first host's successful result; throws when no host can access the file.
    private <T> T accessBackupFileForOneHost(List<Long> hostIdList,
            String filePath, Function<Long, T> accessFunction) {
        // An empty host list skips the loop and reaches the exception at once.
        for (Long hostId : hostIdList) {
            try {
                return accessFunction.apply(hostId);
            } catch (Exception e) {
                // The host id and path are logged, and the loop moves on to the next host.
                log.warn("try access backup file failed, hostId={}, path={}", hostId, filePath);
            }
        }
        // The full host list and the normalized path both go into the error arguments, so the
        // message can name everything that was tried.
        throw new UnexpectedException(ErrorCodes.BACKUP_FILE_ACCESS_FILE_ERROR,
                new Object[] {hostIdList, filePath});
    }

}
