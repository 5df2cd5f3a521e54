package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.executor.model.file.request.CheckDirectoryPermissionRequest;
import com.veldevel.ocp.executor.model.pkg.GetPackageInfoResult;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.executor.model.pkg.request.GetPackageInfoRequest;
import com.veldevel.ocp.executor.model.pkg.request.UninstallPackageRequest;
import com.veldevel.ocp.executor.model.system.request.ForceStopProcessRequest;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs host-level work, packages, processes and directory checks, through the agent of a host.
 */
@Slf4j
@Service
public class HostOperationService {

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Autowired
    private SoftwarePackageService softwarePackageService;

    /**
     * Whether the user has the permission on the directory of the host, as the agent finds it.
     */
    public HostDirectoryPermissionCheckResult checkDirectoryPermission(Long hostId, String directory, String user,
            HostDirectoryPermission permission) {
        Validate.notBlank(directory, "directory must not be blank");
        Validate.notBlank(user, "user must not be blank");
        Validate.notNull(permission, "permission must not be null");
        CheckDirectoryPermissionRequest request = CheckDirectoryPermissionRequest.builder()
                .directory(directory)
                .user(user)
                .permission(permission)
                .build();
        HostDirectoryPermissionCheckResult result =
                remoteExecutorFactory.createAgentExecutor(hostId).checkDirectoryPermission(request);
        log.info("check directory permission, hostId={}, directory={}, user={}, permission={}, result={}", hostId,
                directory, user, permission, result);
        return result;
    }

    /**
     * Installs the package on the host: its file is taken from the platform's package directory and
     * sent to the agent, which installs it.
     */
    public void downloadAndInstallRpm(Long hostId, SoftwarePackageMeta packageMeta) {
        Validate.notNull(packageMeta, "packageMeta must not be null");
        Path packageFile = softwarePackageService.getPackageFile(packageMeta);
        log.info("install package {} on host {}", packageMeta.getFileName(), hostId);
        remoteExecutorFactory.createAgentExecutor(hostId).installPackage(packageMeta.getFileName(), packageFile);
        log.info("installed package {} on host {}", packageMeta.getFileName(), hostId);
    }

    /**
     * Removes the package of the name from the host; only the given version when version is not null.
     */
    public void uninstallRpm(Long hostId, String packageName, String version) {
        Validate.notBlank(packageName, "packageName must not be blank");
        UninstallPackageRequest request = UninstallPackageRequest.builder().name(packageName).version(version).build();
        remoteExecutorFactory.createAgentExecutor(hostId).uninstallPackage(request);
        log.info("uninstalled package {} {} from host {}", packageName, version, hostId);
    }

    /**
     * Kills the processes of the host with exactly this name.
     */
    public void forceStopProcessByName(Long hostId, String processName) {
        Validate.notBlank(processName, "processName must not be blank");
        ForceStopProcessRequest request = ForceStopProcessRequest.builder().processName(processName).build();
        remoteExecutorFactory.createAgentExecutor(hostId).forceStopProcess(request);
    }

    /**
     * Kills the processes of the host whose command line contains the keyword.
     */
    public void forceStopProcessByKeyword(Long hostId, String keyword) {
        Validate.notBlank(keyword, "keyword must not be blank");
        ForceStopProcessRequest request = ForceStopProcessRequest.builder().keyword(keyword).build();
        remoteExecutorFactory.createAgentExecutor(hostId).forceStopProcess(request);
    }

    /**
     * The installed packages of the name on the host; empty when none is installed.
     */
    public List<PackageInfo> getPackageInfo(Long hostId, String packageName) {
        Validate.notBlank(packageName, "packageName must not be blank");
        GetPackageInfoRequest request = new GetPackageInfoRequest();
        request.setName(packageName);
        GetPackageInfoResult result = remoteExecutorFactory.createAgentExecutor(hostId).getPackageInfo(request);
        return result.getPackageInfoList() == null ? new ArrayList<>() : result.getPackageInfoList();
    }
}
