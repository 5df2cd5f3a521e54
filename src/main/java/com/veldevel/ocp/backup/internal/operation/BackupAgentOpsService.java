/*
 * Runs the host-side lifecycle of backup and restore agents: installing the agent RPM (plus libaio
 * on a fresh install), writing config files, starting and stopping the processes, uninstalling,
 * removing files, cleaning old data and releasing host reservations. Most per-agent steps first
 * resolve the host id from the agent's IP and SSH port. updateHostService, releaseMachines and
 * updateAgentStatus instead read agent.getHostId(), so callers must have set it. A BACKUP_RESTORE
 * type is split into two single-type passes, BACKUP then RESTORE. Agents are handled one after
 * another, and the first exception ends the whole call, so agents already processed keep their
 * changes.
 */
package com.veldevel.ocp.backup.internal.operation;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Predicates;
import com.veldevel.ocp.backup.enums.AgentStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.enums.BackupHostOpsType;
import com.veldevel.ocp.backup.internal.agent.BackupHostOperationService;
import com.veldevel.ocp.backup.internal.agent.BackupRestoreAgentService;
import com.veldevel.ocp.backup.internal.enums.InstallMode;
import com.veldevel.ocp.backup.internal.operation.model.AgentMachineInfo;
import com.veldevel.ocp.backup.utils.BackupUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.pkg.GetPackageInfoResult;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.executor.model.pkg.request.GetPackageInfoRequest;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Service
public class BackupAgentOpsService {

    @Autowired
    private SoftwarePackageService softwarePackageService;

    @Autowired
    private BackupRestoreAgentService backupRestoreService;

    @Autowired
    private HostService hostService;

    @Autowired
    private HostServiceManager hostServiceManager;

    @Autowired
    private BackupHostOperationService backupHostOperationService;

    @Autowired
    private HostOperationService hostOperationService;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * The SSH port is stored as a string and parsed here, so a non-numeric value throws
     * NumberFormatException before any host lookup.
     */
    private Long getAgentHostId(AgentMachineInfo agentMachineInfo) {
        Host host = hostService.findByInnerIpAddressAndSshPort(agentMachineInfo.getIp(),
            Integer.parseInt(agentMachineInfo.getSshPort()));
        return host.getId();
    }

    /**
     * A new install reserves the host for the service type and marks the agent DEPLOYING. Every
     * other install mode updates the version on the existing reservation and marks it UPGRADING.
     */
    private void updateHostService(Long serviceId, Long softwareId, AgentMachineInfo agent,
        InstallMode installMode) {
        HostServiceType serviceType = agent.getAgentType().transferToHostServiceType();
        String serviceName = backupRestoreService.getBackupServiceInfoById(serviceId).getName();
        AgentStatus newAgentStatus;
        if (installMode == InstallMode.NEW_INSTALL) {
            hostServiceManager.reserveHost(agent.getHostId(), serviceType, serviceName, softwareId);
            newAgentStatus = AgentStatus.DEPLOYING;
        } else {
            hostServiceManager.updateServiceVersion(agent.getHostId(), serviceType, serviceName, softwareId);
            newAgentStatus = AgentStatus.UPGRADING;
        }
        backupRestoreService.addHostToService(serviceId, agent.getHostId(), newAgentStatus);
    }

    /**
     * The package meta is resolved once by name and reused for every agent. Its id is also the
     * software id written into the host service record.
     */
    public void installAgent(Long serviceId, String rpmVersion, List<AgentMachineInfo> agents,
        InstallMode installMode) {
        log.info(String.format("begin to install rpm %s on server %s", rpmVersion, agents));
        // For a new install the libaio dependency must be installed before the agent RPM; upgrades
        // skip this check.
        SoftwarePackageMeta packageMeta = softwarePackageService.nullSafeGetPackageByName(rpmVersion);
        agents.forEach(agent -> {
            Long hostId = getAgentHostId(agent);

            // check if libaio installed, if not, install it
            if (installMode == InstallMode.NEW_INSTALL) {
                AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
                GetPackageInfoRequest request = new GetPackageInfoRequest();
                request.setName("libaio");
                GetPackageInfoResult result = agentExecutor.getPackageInfo(request);
                // An empty package list means libaio is absent, so a libaio RPM matching the agent
                // package's architecture is installed first.
                if (CollectionUtils.isEmpty(result.getPackageInfoList())) {
                    hostOperationService.downloadAndInstallRpm(hostId, findLibaioPackage(packageMeta));
                } else {
                    PackageInfo packageInfo = result.getPackageInfoList().get(0);
                    log.info("libaio package has been installed, package info={}", packageInfo);
                }
            }
            // This is the agent RPM install.
            hostOperationService.downloadAndInstallRpm(hostId, packageMeta);

            // if succeed
            transactionTemplate.executeWithoutResult(
                status -> updateHostService(serviceId, packageMeta.getId(), agent, installMode));

        });

        log.info(String.format("end to install rpm %s on server %s", rpmVersion, agents));
    }

    /**
     * Picks the libaio RPM whose file name contains "libaio" and whose architecture equals the
     * agent package's. The highest version wins, and build number breaks ties: two candidates with
     * the same version and builds 1 and 2 yield build 2. Throws FILE_META_NOT_FOUND when nothing
     * matches.
     */
    SoftwarePackageMeta findLibaioPackage(SoftwarePackageMeta backupAgentPackageMeta) {
        String architecture = backupAgentPackageMeta.getArchitecture();
        log.info("find libaio package, architecture={}", architecture);
        return softwarePackageService.listPackageMetas(FileType.OTHERS_RPM).stream()
            .filter(softwarePackageMeta -> StringUtils.contains(softwarePackageMeta.getFileName(), "libaio"))
            .filter(softwarePackageMeta -> StringUtils.equals(softwarePackageMeta.getArchitecture(), architecture))
            .max(Comparator.comparing(SoftwarePackageMeta::getVersion)
                .thenComparing(SoftwarePackageMeta::getBuildNumber))
            .orElseThrow(
                () -> new UnexpectedException(ErrorCodes.FILE_META_NOT_FOUND, FileType.OTHERS_RPM, "libaio"));
    }

    /**
     * Removes the RPM named oceanbase-data-maintain from each agent's host.
     */
    public void uninstallAgent(Long serviceId, List<AgentMachineInfo> agents) {
        agents.forEach(agent -> {
            Long hostId = getAgentHostId(agent);
            hostOperationService.uninstallRpm(hostId, "oceanbase-data-maintain", null);
        });
    }

    /**
     * Deletes the agent's files on each host.
     */
    public void deleteDir(List<AgentMachineInfo> agents) {
        agents.forEach(agent -> {
            Long hostId = getAgentHostId(agent);
            backupHostOperationService.cleanBackupAgentFiles(hostId);
        });
    }

    /**
     * Being transactional, every agent's removal from the service is rolled back together if any
     * agent fails. Host reservations are released by service type.
     */
    @Transactional
    public void releaseMachines(Long serviceId, List<AgentMachineInfo> agents) {
        agents.forEach(agent -> {
            backupRestoreService.removeHostFromService(serviceId, agent.getHostId());
            Host host = hostService.findHost(agent.getHostId());
            hostServiceManager.unReserveHost(host.getId(), agent.getAgentType().transferToHostServiceType());
        });
    }

    /**
     * For BACKUP_RESTORE the config is written twice, once per single type, so each host ends up
     * with both config files.
     */
    public void generateConfFile(List<AgentMachineInfo> agents, AgentType agentType, String configName) {
        if (AgentType.BACKUP_RESTORE == agentType) {
            generateOneTypeConfFile(agents, AgentType.BACKUP, configName);
            generateOneTypeConfFile(agents, AgentType.RESTORE, configName);
        } else {
            generateOneTypeConfFile(agents, agentType, configName);
        }
    }

    /**
     * Config content is fetched once and written unchanged to every host. BACKUP maps to
     * etc/agentserver.conf and RESTORE to etc/agentrestore.conf.
     */
    private void generateOneTypeConfFile(List<AgentMachineInfo> agents, AgentType agentType, String configName) {
        log.info("begin to generate config file on server {}, agentType={}, configName={}", agents, agentType,
            configName);

        String configContent = backupRestoreService.getAgentConfig(agentType, configName);
        String configFileName = "";
        if (agentType == AgentType.BACKUP) {
            configFileName = "agentserver.conf";
        } else if (agentType == AgentType.RESTORE) {
            configFileName = "agentrestore.conf";
        }
        String configFilePath = "etc/" + configFileName;
        agents.forEach(agent -> {
            Long hostId = getAgentHostId(agent);
            backupHostOperationService.generateBackupAgentConfigFile(hostId, configFilePath, configContent);

            // Directories are prepared on each host right after its config file is written, before
            // moving to the next agent.
            backupHostOperationService.prepareBackupAgentDirectories(hostId);
        });
        log.info(String.format("end to generate config file on server %s", agents));
    }

    public void startAgent(List<AgentMachineInfo> agents, AgentType agentType) {
        if (AgentType.BACKUP_RESTORE == agentType) {
            startAgentForOneType(agents, AgentType.BACKUP);
            startAgentForOneType(agents, AgentType.RESTORE);
        } else {
            startAgentForOneType(agents, agentType);
        }
    }

    /**
     * Works in three phases over all agents: kill any old process, launch the agent, then wait for
     * each to report online. Killing first keeps a stale process from answering the online check.
     */
    private void startAgentForOneType(List<AgentMachineInfo> agents, AgentType agentType) {
        log.info("begin to check whether old process of server {} exists, and kill it if it exists!", agents);
        // The backup process is matched by its name, agentserver. Any other type is matched by the
        // keyword agentrestore.jar in its command line.
        if (agentType == AgentType.BACKUP) {
            agents.forEach(agent -> {
                Long hostId = getAgentHostId(agent);
                hostOperationService.forceStopProcessByName(hostId, "agentserver");
            });
        } else {
            agents.forEach(agent -> {
                Long hostId = getAgentHostId(agent);
                hostOperationService.forceStopProcessByKeyword(hostId, "agentrestore.jar");
            });
        }

        log.info(String.format("begin to start agent on server %s", agents));
        agents.forEach(agent -> {
            Long hostId = getAgentHostId(agent);
            backupHostOperationService.startBackupAgent(hostId, agentType);
        });

        // A false result or an exception counts as not yet started. With 10 attempts and 5 seconds
        // between them, one agent can wait about 45 seconds. Agents are polled one after another,
        // so later agents have already had time to come up.
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
            .retryIfResult(Predicates.equalTo(false))
            .retryIfException()
            // up to 10 attempts, 5 seconds apart
            .withStopStrategy(StopStrategies.stopAfterAttempt(10))
            .withWaitStrategy(WaitStrategies.fixedWait(5000, TimeUnit.MILLISECONDS))
            .build();
        agents.forEach(agent -> {
            Long hostId = getAgentHostId(agent);
            Boolean started;
            try {
                started = retryer.call(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return backupHostOperationService.backupAgentOnline(hostId, agentType);
                    }
                });
            } catch (Exception e) {
                // Running out of attempts or any other retry error becomes a start failure; the
                // underlying exception is not attached.
                throw new UnexpectedException(ErrorCodes.BACKUP_OPS_AGENT_FAIL,
                    BackupHostOpsType.BACKUP_OPS_START);
            }
            if (!started) {
                throw new UnexpectedException(ErrorCodes.BACKUP_OPS_AGENT_FAIL,
                    BackupHostOpsType.BACKUP_OPS_START);
            }
        });
    }

    /**
     * Performs a single probe with no retry.
     */
    private boolean isOnline(AgentMachineInfo agent, AgentType agentType) {
        Long hostId = getAgentHostId(agent);
        return backupHostOperationService.backupAgentOnline(hostId, agentType);
    }

    public boolean checkAgentIsOnline(AgentMachineInfo agent) {
        log.info(String.format("begin to check agent on server %s", agent));

        // A combined agent counts as online only when both processes respond. The restore check is
        // skipped if backup is already offline.
        if (agent.getAgentType() == AgentType.BACKUP_RESTORE) {
            return isOnline(agent, AgentType.BACKUP) && isOnline(agent, AgentType.RESTORE);
        }

        return isOnline(agent, agent.getAgentType());
    }

    public void stopAgent(List<AgentMachineInfo> agents, AgentType agentType) {
        if (AgentType.BACKUP_RESTORE == agentType) {
            stopAgentForOneType(agents, AgentType.BACKUP);
            stopAgentForOneType(agents, AgentType.RESTORE);
        } else {
            stopAgentForOneType(agents, agentType);
        }
    }

    /**
     * Only agents online before the stop are sent a stop and then awaited. Agents already offline
     * are logged and skipped, so an all-offline list does nothing.
     */
    private void stopAgentForOneType(List<AgentMachineInfo> agents, AgentType agentType) {
        log.info(String.format("begin to stop agent on server %s", agents));

        List<AgentMachineInfo> runningAgents = new ArrayList<>();
        agents.forEach(agent -> {
            Long hostId = getAgentHostId(agent);
            //Backup agent is running
            boolean online = backupHostOperationService.backupAgentOnline(hostId, agentType);
            if (online) {
                runningAgents.add(agent);
            } else {
                log.info(String.format("%s is already stopped!", agent));
            }
        });
        runningAgents.forEach(agent -> {
            Long hostId = getAgentHostId(agent);
            backupHostOperationService.stopBackupAgent(hostId, agentType);
        });

        // The retry policy matches the start path, but the callable negates the online check, so
        // true means the process has gone.
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
            .retryIfResult(Predicates.equalTo(false))
            .retryIfException()
            // up to 10 attempts, 5 seconds apart
            .withStopStrategy(StopStrategies.stopAfterAttempt(10))
            .withWaitStrategy(WaitStrategies.fixedWait(5000, TimeUnit.MILLISECONDS))
            .build();
        runningAgents.forEach(agent -> {
            Long hostId = getAgentHostId(agent);
            Boolean stopped = false;
            try {
                stopped = retryer.call(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return !backupHostOperationService.backupAgentOnline(hostId, agentType);
                    }
                });
            } catch (Exception e) {
                throw new UnexpectedException(ErrorCodes.BACKUP_OPS_AGENT_FAIL,
                    BackupHostOpsType.BACKUP_OPS_STOP.getValue());
            }
            if (!stopped) {
                throw new UnexpectedException(ErrorCodes.BACKUP_OPS_AGENT_FAIL,
                    BackupHostOpsType.BACKUP_OPS_STOP.getValue());
            }
        });
    }

    /**
     * Does nothing for a null or empty rpmVersion. Otherwise it stores both the given version and
     * the long form derived by BackupUtils on the service.
     */
    public void updateAgentVersion(Long serviceId, AgentMachineInfo agent, String rpmVersion) {
        if (StringUtils.isNotEmpty(rpmVersion)) {
            String agentVersion = BackupUtils.getLongRpmVersion(rpmVersion);
            backupRestoreService.updateServiceVersion(serviceId, rpmVersion, agentVersion);
        }
    }

    /**
     * Uses the agent's stored host id, with no IP and port lookup.
     */
    public void updateAgentStatus(Long serviceId, AgentMachineInfo agent, AgentStatus agentStatus) {
        backupRestoreService.updateHostStatus(serviceId, agent.getHostId(), agentStatus);
    }

    public void cleanExpiredData(AgentMachineInfo agent, String dir, int storeDataDays) {
        dir = dir.replace("file://", "");
        log.info("Clean expired data, dir={}", dir);
        Long hostId = getAgentHostId(agent);
        backupHostOperationService.cleanBackupData(hostId, dir, storeDataDays);
    }

}
