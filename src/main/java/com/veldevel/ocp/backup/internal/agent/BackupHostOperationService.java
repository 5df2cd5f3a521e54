/*
 * Turns backup requests into calls to a backup agent on a given host, through an AgentExecutor
 * that the agent and storage methods get from RemoteExecutorFactory on each call. The agent
 * lifecycle methods (config file, start, stop, online check, directories, cleanup) all send the
 * fixed install path. The storage methods (dump, clean, list, size, test) turn connect info or a
 * backup URI into bucket and object names. They use the nested BackupPath parser and an access
 * domain from buildAccessDomainName. Failures the agent reports in a result object become false,
 * an empty list or null, after being logged.
 */
package com.veldevel.ocp.backup.internal.agent;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.backup.BackupAgentType;
import com.veldevel.ocp.executor.model.backup.CleanPhysicalBackupFileResult;
import com.veldevel.ocp.executor.model.backup.ComputeBackupFileSizeResult;
import com.veldevel.ocp.executor.model.backup.DumpBackupFileResult;
import com.veldevel.ocp.executor.model.backup.FindBackupFileResult;
import com.veldevel.ocp.executor.model.backup.ListPhysicalBackupFileResult;
import com.veldevel.ocp.executor.model.backup.ListPhysicalFileMode;
import com.veldevel.ocp.executor.model.backup.TestBackupStorageResult;
import com.veldevel.ocp.executor.model.backup.request.BackupAgentInstallRequest;
import com.veldevel.ocp.executor.model.backup.request.BackupAgentOperationRequest;
import com.veldevel.ocp.executor.model.backup.request.CleanBackupDataRequest;
import com.veldevel.ocp.executor.model.backup.request.CleanBackupStorageRequest;
import com.veldevel.ocp.executor.model.backup.request.CleanPhysicalBackupFileRequest;
import com.veldevel.ocp.executor.model.backup.request.ComputeBackupFileSizeRequest;
import com.veldevel.ocp.executor.model.backup.request.DumpPhysicalBackupFileRequest;
import com.veldevel.ocp.executor.model.backup.request.FindBackupFileRequest;
import com.veldevel.ocp.executor.model.backup.request.GenerateBackupAgentConfigFileRequest;
import com.veldevel.ocp.executor.model.backup.request.ListPhysicalBackupFileRequest;
import com.veldevel.ocp.executor.model.backup.request.TestBackupStorageRequest;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.s3.enums.Protocol;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BackupHostOperationService {

    /**
     * The HTTP read timeout is 660000 ms, one minute longer than the 600000 ms clean deadline sent
     * to the agent. This lets the agent's own timeout fire and report back before the caller gives
     * up reading.
     */
    private static final int STORAGE_CLEAN_READ_TIMEOUT_MILLIS = 11 * 60 * 1000;
    private static final long OBJECT_CLEAN_TIMEOUT_MILLIS = 10 * 60 * 1000L;
    /**
     * Every lifecycle, install and clean-data request carries this path, so the agent's files are
     * always looked up under one root.
     */
    private static final String AGENT_INSTALL_PATH = "/home/admin/oceanbase";

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private HostOperationService hostOperationService;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * Prefix checks ignore case. HTTPS is tested before HTTP, so an endpoint that matches both
     * prefixes resolves to HTTPS. A bare host name with no scheme falls back to the configured SDK
     * HTTPS switch.
     */
    public Protocol getProtocol(String endpoint) {
        if (StringUtils.startsWithIgnoreCase(endpoint, Protocol.HTTPS.toString())) {
            return Protocol.HTTPS;
        } else if (StringUtils.startsWithIgnoreCase(endpoint, Protocol.HTTP.toString())) {
            return Protocol.HTTP;
        } else {
            return propertyManager.isInvokeSdkHttps() ? Protocol.HTTPS : Protocol.HTTP;
        }
    }

    /**
     * Writes the given config content to configFilePath on the host. The agent receives the
     * install path alongside it.
     */
    public void generateBackupAgentConfigFile(long hostId, String configFilePath, String configContent) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        GenerateBackupAgentConfigFileRequest request = GenerateBackupAgentConfigFileRequest.builder()
                .installPath(AGENT_INSTALL_PATH)
                .configFilePath(configFilePath)
                .configContent(configContent)
                .build();
        agentExecutor.generateBackupAgentConfigFile(request);
    }

    /**
     * Converts the platform AgentType into the executor's BackupAgentType by shared value, then
     * asks the host's agent to start it.
     */
    public void startBackupAgent(long hostId, AgentType backupAgentType) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        BackupAgentOperationRequest request = BackupAgentOperationRequest.builder()
                .installPath(AGENT_INSTALL_PATH)
                .backupAgentType(convertBackupAgentType(backupAgentType))
                .build();
        agentExecutor.startBackupAgent(request);
    }

    /**
     * Same request shape as start; only the executor method differs.
     */
    public void stopBackupAgent(long hostId, AgentType backupAgentType) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        BackupAgentOperationRequest request = BackupAgentOperationRequest.builder()
                .installPath(AGENT_INSTALL_PATH)
                .backupAgentType(convertBackupAgentType(backupAgentType))
                .build();
        agentExecutor.stopBackupAgent(request);
    }

    /**
     * Returns the agent's own report of whether that backup agent type is running under the
     * install path.
     */
    public boolean backupAgentOnline(long hostId, AgentType backupAgentType) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        BackupAgentOperationRequest request = BackupAgentOperationRequest.builder()
                .installPath(AGENT_INSTALL_PATH)
                .backupAgentType(convertBackupAgentType(backupAgentType))
                .build();
        return agentExecutor.backupAgentOnline(request);
    }

    /**
     * Asks the agent to create the directory layout under the install path. Run it before the
     * config file is written there.
     */
    public void prepareBackupAgentDirectories(long hostId) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        BackupAgentInstallRequest request = BackupAgentInstallRequest.builder()
                .installPath(AGENT_INSTALL_PATH)
                .build();
        agentExecutor.prepareBackupAgentDirectories(request);
    }

    /**
     * Removes the agent's files under the install path on that host.
     */
    public void cleanBackupAgentFiles(long hostId) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        BackupAgentInstallRequest request = BackupAgentInstallRequest.builder()
                .installPath(AGENT_INSTALL_PATH)
                .build();
        agentExecutor.cleanBackupAgentFiles(request);
    }

    /**
     * expireDays is passed through unchanged, including null. What null means is up to the agent.
     */
    public void cleanBackupData(long hostId, String cleanDirectory, Integer expireDays) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        CleanBackupDataRequest request = CleanBackupDataRequest.builder()
                .installPath(AGENT_INSTALL_PATH)
                .cleanDirectory(cleanDirectory)
                .expireDays(expireDays)
                .build();
        agentExecutor.cleanBackupData(request);
    }

    /**
     * Delegates to HostOperationService and collapses its result to a boolean.
     */
    public boolean checkDirectoryPermission(long hostId,
            String directory,
            String runUser,
            HostDirectoryPermission permission) {
        HostDirectoryPermissionCheckResult result =
                hostOperationService.checkDirectoryPermission(hostId, directory, runUser, permission);
        // Any result other than HAS_PERMISSION, including error outcomes, reads as false.
        return result == HostDirectoryPermissionCheckResult.HAS_PERMISSION;
    }

    /**
     * Builds a dump request with the OB path, the run user and a storage option string, and
     * returns the dumped content as text.
     */
    public String dumpBackupFile(long hostId,
            ObPath obPath,
            String runUser,
            BackupStorageConnectInfo connectInfo,
            String backupFilePath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        DumpPhysicalBackupFileRequest request = DumpPhysicalBackupFileRequest.builder()
                .obPath(obPath)
                .backupFilePath(backupFilePath)
                .storageOption(buildStorageOption(connectInfo))
                .runUser(runUser)
                .build();
        DumpBackupFileResult dumpBackupFileResult = agentExecutor.dumpPhysicalBackupFile(request);
        return dumpBackupFileResult.getContent();
    }

    /**
     * Identical request to dumpBackupFile; only the executor call differs
     * (dumpPhysicalBackupFileCheck).
     */
    public String dumpBackupFileCheck(long hostId,
            ObPath obPath,
            String runUser,
            BackupStorageConnectInfo connectInfo,
            String backupFilePath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        DumpPhysicalBackupFileRequest request = DumpPhysicalBackupFileRequest.builder()
                .obPath(obPath)
                .backupFilePath(backupFilePath)
                .storageOption(buildStorageOption(connectInfo))
                .runUser(runUser)
                .build();
        DumpBackupFileResult dumpBackupFileResult = agentExecutor.dumpPhysicalBackupFileCheck(request);
        return dumpBackupFileResult.getContent();
    }

    /**
     * Starts from the connect info's formatted certificate. For remote storage with a non-blank
     * addressing model it appends a query-style parameter; for example, base X and model M give
     * X&addressing_model=M. Other connect info types return the base untouched.
     */
    private String buildStorageOption(BackupStorageConnectInfo connectInfo) {
        String base = connectInfo.getFormattedCertificate();
        if (connectInfo instanceof RemoteBackupStorageConnectInfo) {
            String addressingModel = ((RemoteBackupStorageConnectInfo) connectInfo).getAddressingModel();
            if (StringUtils.isNotBlank(addressingModel)) {
                return base + "&addressing_model=" + addressingModel;
            }
        }
        return base;
    }

    /**
     * Object storage and file storage take different request types. The result is logged either
     * way, and only its success flag is returned.
     */
    public boolean cleanPhysicalBackupFile(long hostId, RemoteBackupStorageConnectInfo connectInfo, String path) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        CleanPhysicalBackupFileResult result;
        BackupStorageType type = connectInfo.getStorageType();
        // Object storage: the connect info's root path is used as the bucket and the given path as
        // the object name. The longer read timeout covers the agent-side clean deadline.
        if (type.notFile()) {
            CleanPhysicalBackupFileRequest request = CleanPhysicalBackupFileRequest.builder()
                    .backupStorageType(type.getValue())
                    .accessKeyId(connectInfo.getAccessKeyId())
                    .accessKeySecret(connectInfo.getAccessKeySecret())
                    .bucketName(connectInfo.getRootPath())
                    .objectName(path)
                    .region(connectInfo.getRegion())
                    .accessDomainName(buildAccessDomainName(type, connectInfo.getRootPath(), connectInfo.getEndpoint()))
                    .addressingModel(connectInfo.getAddressingModel())
                    .timeoutMillis(OBJECT_CLEAN_TIMEOUT_MILLIS)
                    .build();
            result = agentExecutor.cleanPhysicalBackupFile(request, STORAGE_CLEAN_READ_TIMEOUT_MILLIS);
        } else {
            // File storage needs only the path; this executor overload takes no explicit read
            // timeout.
            CleanBackupStorageRequest request = CleanBackupStorageRequest.builder().backupFilePath(path).build();
            result = agentExecutor.cleanPhysicalBackupFile(request);
        }

        if (result.isSuccessful()) {
            log.info("clean physical backup file {} successfully!", path);
        } else {
            log.error("clean physical backup file {} failed! error message: {}", path, result.getMessage());
        }
        return result.isSuccessful();
    }

    /**
     * The path is parsed with BackupPath.fromUri first, so both branches work on the
     * scheme-stripped form.
     */
    public List<String> listPhysicalBackupFiles(long hostId, RemoteBackupStorageConnectInfo connectInfo, String path,
            ListPhysicalFileMode mode) {
        BackupPath backupPath = BackupPath.fromUri(path);
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        BackupStorageType type = connectInfo.getStorageType();
        // File storage: a find on the full path that returns directories only, recursing only in
        // ALL mode. The result's success flag is not checked here.
        if (!type.notFile()) {
            FindBackupFileRequest request = FindBackupFileRequest.builder()
                    .path(backupPath.getFullPath())
                    .recursive(mode == ListPhysicalFileMode.ALL)
                    .directoryOnly(true)
                    .build();
            FindBackupFileResult result = agentExecutor.findBackupFile(request);
            return result.getFiles();
        }
        // For object storage the bucket comes from the parsed URI's root segment, not from the
        // connect info's root path.
        String accessDomainName = buildAccessDomainName(type, backupPath.getRootPath(), connectInfo.getEndpoint());
        ListPhysicalBackupFileRequest request = ListPhysicalBackupFileRequest.builder()
                .backupStorageType(type.getValue())
                .accessKeyId(type.notFile() ? connectInfo.getAccessKeyId() : null)
                .accessKeySecret(type.notFile() ? connectInfo.getAccessKeySecret() : null)
                .bucketName(backupPath.getRootPath())
                .objectName(backupPath.getObjectName())
                .region(connectInfo.getRegion())
                .accessDomainName(accessDomainName)
                .addressingModel(connectInfo.getAddressingModel())
                .mode(mode.getValue())
                .build();
        ListPhysicalBackupFileResult result = agentExecutor.listPhysicalBackupFiles(request);
        // A failed listing returns an empty list. Callers cannot tell it apart from a location
        // that holds nothing.
        if (result.isSuccessful()) {
            log.info("list physical backup file {} successfully!", result.getFiles().getContents());
            return result.getFiles().getContents();
        } else {
            log.error("listPhysicalBackupFile {} failed! error message: {}", path, result.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Only S3 and COS are rewritten. S3 keeps a scheme-qualified endpoint as is and prefixes a
     * bare one with the lowercased protocol from getProtocol.
     */
    private String buildAccessDomainName(BackupStorageType storageType, String bucketName, String endpoint) {
        if (storageType == BackupStorageType.BACKUP_STORAGE_S3) {
            if (StringUtils.startsWithIgnoreCase(endpoint, Protocol.HTTP.toString()) ||
                    StringUtils.startsWithIgnoreCase(endpoint, Protocol.HTTPS.toString())) {
                return endpoint;
            }
            return StringUtils.toRootLowerCase(getProtocol(endpoint).toString()) + "://" + endpoint;
        } else if (storageType == BackupStorageType.BACKUP_STORAGE_COS) {
            if (StringUtils.startsWithIgnoreCase(endpoint, Protocol.HTTP.toString()) ||
                    StringUtils.startsWithIgnoreCase(endpoint, Protocol.HTTPS.toString())) {
                String[] arr = StringUtils.split(endpoint, "://");
                return StringUtils.toRootLowerCase(arr[0]) + "://" + bucketName + "." + arr[1];
            } else {
                return StringUtils.toRootLowerCase(getProtocol(endpoint).toString()) + "://" + bucketName + "."
                        + endpoint;
            }
        }
        // Every other storage type uses the endpoint unchanged, even when it is null.
        return endpoint;
    }

    /**
     * Convenience overload with no addressing model; it forwards null.
     */
    public Long computeBackupFileSize(long hostId, BackupStorageType type, String bucketName,
            ObjectStorageAccessKey accessKey, String filePath) {
        return computeBackupFileSize(hostId, type, bucketName, accessKey, filePath, null);
    }

    /**
     * Keys and bucket are sent only for non-file storage. The object name is always filePath.
     */
    public Long computeBackupFileSize(long hostId, BackupStorageType type, String bucketName,
            ObjectStorageAccessKey accessKey, String filePath, String addressingModel) {
        // The access domain is computed even for file storage, where it falls through to the raw
        // endpoint.
        String accessDomainName = buildAccessDomainName(type, bucketName, accessKey.getEndpoint());
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        ComputeBackupFileSizeRequest request = ComputeBackupFileSizeRequest.builder()
                .backupStorageType(type.getValue())
                .accessKeyId(type.notFile() ? accessKey.getAccessKeyId() : null)
                .accessKeySecret(type.notFile() ? accessKey.getAccessKeySecret() : null)
                .bucketName(type.notFile() ? bucketName : null)
                .objectName(filePath)
                .region(accessKey.getRegion())
                .accessDomainName(accessDomainName)
                .addressingModel(addressingModel)
                .build();
        ComputeBackupFileSizeResult result = agentExecutor.computeBackupFileSize(request);
        if (result.isSuccessful()) {
            log.info("compute physical backup file {} size {} successfully!", filePath, result.getSize());
            return result.getSize();
        } else {
            log.error("compute physical backup file {} failed! error message: {}", filePath, result.getMessage());
        }
        // A failure yields null rather than zero, so callers must null-check before unboxing.
        return null;
    }

    /**
     * The bucket comes from the parsed URI's root segment. The object name is the raw path after
     * the connect info's root path plus a slash.
     */
    public boolean testBackupStorage(long hostId, RemoteBackupStorageConnectInfo connectInfo, String path) {
        BackupPath backupPath = BackupPath.fromUri(path);
        String accessDomainName = buildAccessDomainName(connectInfo.getStorageType(),
                backupPath.getRootPath(), connectInfo.getEndpoint());
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        BackupStorageType type = connectInfo.getStorageType();
        TestBackupStorageRequest request = TestBackupStorageRequest.builder()
                .backupStorageType(type.getValue())
                .accessKeyId(type.notFile() ? connectInfo.getAccessKeyId() : null)
                .accessKeySecret(type.notFile() ? connectInfo.getAccessKeySecret() : null)
                .bucketName(backupPath.getRootPath())
                .objectName(StringUtils.substringAfter(path, (connectInfo.getRootPath() + "/")))
                .region(connectInfo.getRegion())
                .accessDomainName(accessDomainName)
                .addressingModel(connectInfo.getAddressingModel())
                .build();
        TestBackupStorageResult result = agentExecutor.testBackupStorage(request);
        if (result.isSuccessful()) {
            log.info("test backup storage {} successfully!", path);
            return true;
        }
        log.error("test backup storage {} failed! error message: {}", path, result.getMessage());
        return false;
    }

    /**
     * Relies on AgentType and BackupAgentType sharing the same value strings. fromValue decides
     * what happens for a value it does not know.
     */
    private BackupAgentType convertBackupAgentType(AgentType agentType) {
        return BackupAgentType.fromValue(agentType.getValue());
    }

    /**
     * Splits a backup URI into fullPath (scheme removed), rootPath (first segment, used as the
     * bucket) and objectName (everything after that segment).
     */
    @Data
    @Builder
    protected static class BackupPath {

        private static final String SEPARATOR = "/";
        /**
         * Only these five scheme prefixes are stripped. Any other string is parsed as given.
         */
        private static final Pattern URI_PATTERN =
                Pattern.compile("^(oss:|cos:|file:|obs:|s3:).*");

        private String fullPath;
        private String rootPath;
        private String objectName;

        public static BackupPath fromUri(String uri) {
            String fullPath = uri;
            // Null or empty input gives a path whose three fields are empty strings rather than
            // null.
            if (StringUtils.isEmpty(uri)) {
                return emptyPath();
            }
            if (URI_PATTERN.matcher(uri).matches()) {
                // strip the scheme prefix up to and including the second "/"
                fullPath = fullPath.substring(StringUtils.ordinalIndexOf(fullPath, SEPARATOR, 2) + 1);
            }

            BackupPath path = builder().build();
            path.setFullPath(fullPath);
            // Absolute paths keep the leading slash in the root. With /data/backup, firstIndex is
            // 0 and secondIndex is 5, so rootPath is /data. With no second slash, rootPath is the
            // whole path.
            if (fullPath.startsWith(SEPARATOR)) {
                int firstIndex = StringUtils.ordinalIndexOf(fullPath, SEPARATOR, 1);
                int secondIndex = StringUtils.ordinalIndexOf(fullPath, SEPARATOR, 2);
                path.setRootPath(secondIndex != -1 ? StringUtils.substring(fullPath, firstIndex, secondIndex) : fullPath);
            } else {
                // Relative paths take the text before the first slash, so bucket/dir/file gives
                // bucket.
                path.setRootPath(StringUtils.substringBefore(fullPath, SEPARATOR));
            }
            // objectName is whatever follows root plus slash: bucket/dir/file gives dir/file, and
            // /data/backup gives backup.
            path.setObjectName(StringUtils.substringAfter(fullPath, path.getRootPath() + SEPARATOR));
            return path;
        }

        /**
         * Builds the empty-string result used for null or empty input.
         */
        private static BackupPath emptyPath() {
            return builder().fullPath("").rootPath("").objectName("").build();
        }
    }
}
