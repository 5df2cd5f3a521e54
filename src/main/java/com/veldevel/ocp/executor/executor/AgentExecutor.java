/*
 * Calls the REST API of one host's agent over java.net.http. Each typed method gives post its
 * path, request and result type; post writes the request as JSON, builds a POST to the path
 * resolved against baseUri with a timeout, and hands it to send. installPackage builds its own
 * octet-stream request and also ends in send. send alone performs the exchange, checks the status
 * and decodes the answer, so every call fails in the same ways. No field changes after
 * construction.
 */
package com.veldevel.ocp.executor.executor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.executor.model.backup.CleanPhysicalBackupFileResult;
import com.veldevel.ocp.executor.model.backup.ComputeBackupFileSizeResult;
import com.veldevel.ocp.executor.model.backup.DumpBackupFileResult;
import com.veldevel.ocp.executor.model.backup.FindBackupFileResult;
import com.veldevel.ocp.executor.model.backup.ListPhysicalBackupFileResult;
import com.veldevel.ocp.executor.model.backup.TestBackupStorageResult;
import com.veldevel.ocp.executor.model.backup.request.BackupAgentInstallRequest;
import com.veldevel.ocp.executor.model.backup.request.BackupAgentOperationRequest;
import com.veldevel.ocp.executor.model.backup.request.CheckBackupFileExistsRequest;
import com.veldevel.ocp.executor.model.backup.request.CleanBackupAgentLogRequest;
import com.veldevel.ocp.executor.model.backup.request.CleanBackupDataRequest;
import com.veldevel.ocp.executor.model.backup.request.CleanBackupStorageRequest;
import com.veldevel.ocp.executor.model.backup.request.CleanPhysicalBackupFileRequest;
import com.veldevel.ocp.executor.model.backup.request.ComputeBackupFileSizeRequest;
import com.veldevel.ocp.executor.model.backup.request.DumpLogicalBackupFileRequest;
import com.veldevel.ocp.executor.model.backup.request.DumpPhysicalBackupFileRequest;
import com.veldevel.ocp.executor.model.backup.request.FindBackupFileRequest;
import com.veldevel.ocp.executor.model.backup.request.GenerateBackupAgentConfigFileRequest;
import com.veldevel.ocp.executor.model.backup.request.ListPhysicalBackupFileRequest;
import com.veldevel.ocp.executor.model.backup.request.TestBackupStorageRequest;
import com.veldevel.ocp.executor.model.file.DirectoryUsedBytes;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.executor.model.file.request.CheckDirectoryPermissionRequest;
import com.veldevel.ocp.executor.model.file.request.GetDirectoryUsedBytesRequest;
import com.veldevel.ocp.executor.model.pkg.GetPackageInfoResult;
import com.veldevel.ocp.executor.model.pkg.request.GetPackageInfoRequest;
import com.veldevel.ocp.executor.model.pkg.request.UninstallPackageRequest;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.executor.model.system.request.ForceStopProcessRequest;
import com.veldevel.ocp.executor.model.system.request.GetDiskUsageRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

/**
 * The client of the agent that runs on one host. Each call POSTs its request as JSON to one REST path
 * of the agent (all listed below) and reads the agent's JSON answer as the typed result. An answer other
 * than 2xx, or no answer within the timeout, fails the call with an unchecked exception.
 */
@Slf4j
public class AgentExecutor {

    // The REST paths of the agent, one for each kind of request. Requests and answers are JSON,
    // except the package upload, whose body is the package file itself.
    static final String BACKUP_AGENT_CONFIG_FILE = "/api/v1/backup-agent/config-file";
    static final String BACKUP_AGENT_START = "/api/v1/backup-agent/start";
    static final String BACKUP_AGENT_STOP = "/api/v1/backup-agent/stop";
    static final String BACKUP_AGENT_ONLINE = "/api/v1/backup-agent/online";
    static final String BACKUP_AGENT_PREPARE_DIRECTORIES = "/api/v1/backup-agent/prepare-directories";
    static final String BACKUP_AGENT_CLEAN_FILES = "/api/v1/backup-agent/clean-files";
    static final String BACKUP_AGENT_CLEAN_LOG = "/api/v1/backup-agent/clean-log";
    static final String BACKUP_AGENT_CLEAN_DATA = "/api/v1/backup-agent/clean-data";
    static final String BACKUP_FILE_FIND = "/api/v1/backup/file/find";
    static final String BACKUP_FILE_EXISTS = "/api/v1/backup/file/exists";
    static final String BACKUP_FILE_DUMP_LOGICAL = "/api/v1/backup/file/dump-logical";
    static final String BACKUP_FILE_DUMP_PHYSICAL = "/api/v1/backup/file/dump-physical";
    static final String BACKUP_FILE_DUMP_PHYSICAL_CHECK = "/api/v1/backup/file/dump-physical-check";
    static final String BACKUP_FILE_CLEAN_PHYSICAL = "/api/v1/backup/file/clean-physical";
    static final String BACKUP_FILE_CLEAN_STORAGE = "/api/v1/backup/file/clean-storage";
    static final String BACKUP_FILE_LIST_PHYSICAL = "/api/v1/backup/file/list-physical";
    static final String BACKUP_FILE_SIZE = "/api/v1/backup/file/size";
    static final String BACKUP_STORAGE_TEST = "/api/v1/backup/storage/test";
    static final String FILE_DIRECTORY_USED_BYTES = "/api/v1/file/directory-used-bytes";
    static final String FILE_DIRECTORY_PERMISSION = "/api/v1/file/directory-permission";
    static final String SYSTEM_DISK_USAGE = "/api/v1/system/disk-usage";
    static final String PACKAGE_INFO = "/api/v1/package/info";
    static final String PACKAGE_INSTALL = "/api/v1/package/install";
    static final String PACKAGE_UNINSTALL = "/api/v1/package/uninstall";
    static final String PROCESS_FORCE_STOP = "/api/v1/process/force-stop";

    /**
     * Uploading and installing a package may take long; the agent's answer is awaited this long.
     */
    private static final Duration PACKAGE_INSTALL_TIMEOUT = Duration.ofMinutes(10);
    /**
     * The header name and media type are shared by every JSON post; installPackage sends
     * application/octet-stream instead.
     */
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";

    /**
     * This value is not validated and may be null. It only names the host in debug logs and error
     * messages.
     */
    private final Long hostId;
    private final URI baseUri;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * The default answer timeout for every post. getDirectoryUsedBytes adds to it, and the timed
     * cleanPhysicalBackupFile replaces it.
     */
    private final Duration readTimeout;

    /**
     * @param baseUri the agent's address, scheme, host and port, e.g. "http://host:port"
     * @param readTimeout how long an answer is awaited, unless a call says otherwise
     */
    public AgentExecutor(Long hostId, URI baseUri, HttpClient httpClient, ObjectMapper objectMapper,
            Duration readTimeout) {
        // Validate.notNull throws NullPointerException with the message, so a misconfigured
        // executor fails at construction rather than on its first call.
        Validate.notNull(baseUri, "baseUri must not be null");
        Validate.notNull(httpClient, "httpClient must not be null");
        Validate.notNull(objectMapper, "objectMapper must not be null");
        Validate.notNull(readTimeout, "readTimeout must not be null");
        this.hostId = hostId;
        this.baseUri = baseUri;
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        this.readTimeout = readTimeout;
    }

    public void generateBackupAgentConfigFile(GenerateBackupAgentConfigFileRequest request) {
        // With Void.class, send returns null without reading the answer, so only the status code
        // decides success.
        post(BACKUP_AGENT_CONFIG_FILE, request, Void.class);
    }

    public void startBackupAgent(BackupAgentOperationRequest request) {
        post(BACKUP_AGENT_START, request, Void.class);
    }

    public void stopBackupAgent(BackupAgentOperationRequest request) {
        post(BACKUP_AGENT_STOP, request, Void.class);
    }

    /**
     * Whether the backup agent process of the request's type is running.
     */
    public boolean backupAgentOnline(BackupAgentOperationRequest request) {
        // Boolean.TRUE.equals maps an answer of JSON null, which reads as a null Boolean, to
        // false.
        return Boolean.TRUE.equals(post(BACKUP_AGENT_ONLINE, request, Boolean.class));
    }

    public void prepareBackupAgentDirectories(BackupAgentInstallRequest request) {
        post(BACKUP_AGENT_PREPARE_DIRECTORIES, request, Void.class);
    }

    public void cleanBackupAgentFiles(BackupAgentInstallRequest request) {
        post(BACKUP_AGENT_CLEAN_FILES, request, Void.class);
    }

    public void cleanBackupAgentLog(CleanBackupAgentLogRequest request) {
        post(BACKUP_AGENT_CLEAN_LOG, request, Void.class);
    }

    public void cleanBackupData(CleanBackupDataRequest request) {
        post(BACKUP_AGENT_CLEAN_DATA, request, Void.class);
    }

    public FindBackupFileResult findBackupFile(FindBackupFileRequest request) {
        return post(BACKUP_FILE_FIND, request, FindBackupFileResult.class);
    }

    public boolean checkBackupFileExists(CheckBackupFileExistsRequest request) {
        return Boolean.TRUE.equals(post(BACKUP_FILE_EXISTS, request, Boolean.class));
    }

    public DumpBackupFileResult dumpLogicalBackupFile(DumpLogicalBackupFileRequest request) {
        return post(BACKUP_FILE_DUMP_LOGICAL, request, DumpBackupFileResult.class);
    }

    public DumpBackupFileResult dumpPhysicalBackupFile(DumpPhysicalBackupFileRequest request) {
        return post(BACKUP_FILE_DUMP_PHYSICAL, request, DumpBackupFileResult.class);
    }

    /**
     * Dumps the result of a backup check file; the request is the same as for a backup file dump.
     */
    public DumpBackupFileResult dumpPhysicalBackupFileCheck(DumpPhysicalBackupFileRequest request) {
        // This differs from dumpPhysicalBackupFile only in the agent path.
        return post(BACKUP_FILE_DUMP_PHYSICAL_CHECK, request, DumpBackupFileResult.class);
    }

    /**
     * Deletes on object storage, awaiting the agent's answer up to readTimeoutMillis.
     */
    public CleanPhysicalBackupFileResult cleanPhysicalBackupFile(CleanPhysicalBackupFileRequest request,
            int readTimeoutMillis) {
        // The given milliseconds replace readTimeout instead of adding to it; for example, 120000
        // waits two minutes whatever readTimeout is.
        return post(BACKUP_FILE_CLEAN_PHYSICAL, request, CleanPhysicalBackupFileResult.class,
                Duration.ofMillis(readTimeoutMillis));
    }

    /**
     * Deletes on file (NFS) storage.
     */
    public CleanPhysicalBackupFileResult cleanPhysicalBackupFile(CleanBackupStorageRequest request) {
        // It returns the same result type as the object-storage overload but uses a different path
        // and the default readTimeout.
        return post(BACKUP_FILE_CLEAN_STORAGE, request, CleanPhysicalBackupFileResult.class);
    }

    public ListPhysicalBackupFileResult listPhysicalBackupFiles(ListPhysicalBackupFileRequest request) {
        return post(BACKUP_FILE_LIST_PHYSICAL, request, ListPhysicalBackupFileResult.class);
    }

    public ComputeBackupFileSizeResult computeBackupFileSize(ComputeBackupFileSizeRequest request) {
        return post(BACKUP_FILE_SIZE, request, ComputeBackupFileSizeResult.class);
    }

    public TestBackupStorageResult testBackupStorage(TestBackupStorageRequest request) {
        return post(BACKUP_STORAGE_TEST, request, TestBackupStorageResult.class);
    }

    /**
     * The answer is awaited for the request's own timeout on top of the usual one.
     */
    public DirectoryUsedBytes getDirectoryUsedBytes(GetDirectoryUsedBytesRequest request) {
        // For example, a readTimeout of 30 s and a timeoutMillis of 60000 give a 90 s wait;
        // without a request timeout, only readTimeout applies.
        Duration timeout = request.getTimeoutMillis() == null ? readTimeout
                : readTimeout.plusMillis(request.getTimeoutMillis());
        return post(FILE_DIRECTORY_USED_BYTES, request, DirectoryUsedBytes.class, timeout);
    }

    public HostDirectoryPermissionCheckResult checkDirectoryPermission(CheckDirectoryPermissionRequest request) {
        return post(FILE_DIRECTORY_PERMISSION, request, HostDirectoryPermissionCheckResult.class);
    }

    public DiskUsage getDiskUsage(GetDiskUsageRequest request) {
        return post(SYSTEM_DISK_USAGE, request, DiskUsage.class);
    }

    public GetPackageInfoResult getPackageInfo(GetPackageInfoRequest request) {
        return post(PACKAGE_INFO, request, GetPackageInfoResult.class);
    }

    /**
     * Uploads the package file to the agent, which installs it; the file name goes as query parameter
     * fileName and the file's bytes as the body.
     */
    public void installPackage(String fileName, Path packageFile) {
        // notBlank throws NullPointerException for null and IllegalArgumentException for an empty
        // or whitespace-only name.
        Validate.notBlank(fileName, "fileName must not be blank");
        Validate.notNull(packageFile, "packageFile must not be null");
        // URLEncoder applies form encoding, so "my pkg.rpm" is sent as my+pkg.rpm, and an "&" or
        // "=" in the name cannot split the query.
        String path = PACKAGE_INSTALL + "?fileName=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
        HttpRequest.BodyPublisher body;
        try {
            // ofFile only checks here that the file exists. The bytes are read while the request
            // is sent, so a read error surfaces in send as an IOException.
            body = HttpRequest.BodyPublishers.ofFile(packageFile);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException("package file not found: " + packageFile, e);
        }
        // resolve keeps the query string of the path. Unlike post, no Accept header is set, and
        // the fixed ten-minute timeout takes the place of readTimeout.
        HttpRequest httpRequest = HttpRequest.newBuilder(baseUri.resolve(path))
                .timeout(PACKAGE_INSTALL_TIMEOUT)
                .header(CONTENT_TYPE, "application/octet-stream")
                .POST(body)
                .build();
        // PACKAGE_INSTALL is passed instead of the full path, so logs and error messages name the
        // path without the file name.
        send(PACKAGE_INSTALL, httpRequest, Void.class);
    }

    public void uninstallPackage(UninstallPackageRequest request) {
        post(PACKAGE_UNINSTALL, request, Void.class);
    }

    public void forceStopProcess(ForceStopProcessRequest request) {
        post(PROCESS_FORCE_STOP, request, Void.class);
    }

    private <T> T post(String path, Object request, Class<T> resultType) {
        // Every call except getDirectoryUsedBytes, the timed cleanPhysicalBackupFile and
        // installPackage waits readTimeout.
        return post(path, request, resultType, readTimeout);
    }

    private <T> T post(String path, Object request, Class<T> resultType, Duration timeout) {
        // The check runs before serialising, so a null request fails with NullPointerException and
        // is never sent as JSON null.
        Validate.notNull(request, "request must not be null");
        byte[] body;
        try {
            // Jackson's write errors are IOExceptions; they are rethrown unchecked, so callers
            // need no checked exception handling.
            body = objectMapper.writeValueAsBytes(request);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write agent request " + path, e);
        }
        // When the timeout passes without an answer, HttpClient.send throws HttpTimeoutException,
        // an IOException, which send reports as UncheckedIOException.
        HttpRequest httpRequest = HttpRequest.newBuilder(baseUri.resolve(path))
                .timeout(timeout)
                .header(CONTENT_TYPE, APPLICATION_JSON)
                .header("Accept", APPLICATION_JSON)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        return send(path, httpRequest, resultType);
    }

    /**
     * Sends the request and reads the answer as resultType; for Void the answer's body is ignored. The
     * request body is not logged, since it may carry credentials.
     */
    private <T> T send(String path, HttpRequest httpRequest, Class<T> resultType) {
        log.debug("send agent request, hostId={}, path={}", hostId, path);
        HttpResponse<byte[]> response;
        try {
            // The whole answer is buffered in memory, so it can be decoded and also quoted in
            // error messages.
            response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(
                    String.format("agent request %s to host %s (%s) failed", path, hostId, baseUri), e);
        } catch (InterruptedException e) {
            // This restores the interrupt flag that catching InterruptedException cleared, so the
            // calling thread or its pool still sees the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(String.format("agent request %s to host %s interrupted", path, hostId),
                    e);
        }
        // A null body becomes an empty array, so the status message and the empty check below
        // always work on a real array.
        byte[] answer = response.body() == null ? new byte[0] : response.body();
        // Integer division keeps only the hundreds digit: 200 and 204 pass, while 301, 404 and 500
        // fail, with the agent's answer quoted as UTF-8 text.
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException(String.format("agent of host %s answered %d to %s: %s", hostId,
                    response.statusCode(), path, new String(answer, StandardCharsets.UTF_8)));
        }
        // This check runs before the empty test, so a 204 or an empty 2xx answer counts as success
        // for calls that expect nothing.
        if (resultType == Void.class) {
            return null;
        }
        // A typed call with an empty 2xx body fails here with a clear message instead of reaching
        // the JSON reader.
        if (answer.length == 0) {
            throw new IllegalStateException(
                    String.format("agent of host %s gave an empty answer to %s", hostId, path));
        }
        try {
            // readValue decodes to exactly the requested class; a JSON null answer gives null,
            // which the Boolean callers map to false.
            return objectMapper.readValue(answer, resultType);
        } catch (IOException e) {
            // Malformed or mismatched JSON is wrapped with the host and path, so the failing agent
            // call can be identified.
            throw new UncheckedIOException(
                    String.format("cannot read the answer of the agent of host %s to %s", hostId, path), e);
        }
    }
}
