/*
 * Runs cleanup on backup agent hosts: expired backup data under a cluster's storage path for one
 * service, and agent logs for every host of every service. Each host is handled on its own, and
 * its failures are logged rather than rethrown, so one bad host does not stop the rest.
 */
package com.veldevel.ocp.backup.internal.operation;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.AgentStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.internal.agent.BackupRestoreAgentService;
import com.veldevel.ocp.backup.internal.operation.model.AgentMachineInfo;
import com.veldevel.ocp.backup.model.dto.BackupHost;
import com.veldevel.ocp.backup.model.dto.BackupRestoreAgentServiceInfo;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.backup.request.CleanBackupAgentLogRequest;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BackupCleanService {

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private BackupAgentOpsService backupAgentOpsService;

    @Autowired
    private BackupRestoreAgentService backupRestoreAgentService;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    public void cleanData(String clusterName, Long clusterId, String storageUri, int backupDataRetentionDays,
        String serviceName) {

        // The OSS prefix is matched case-insensitively anywhere in the URI, and those storages get
        // no cleanup.
        if (StringUtils.containsIgnoreCase(storageUri, BackupStorageType.BACKUP_STORAGE_OSS.getPrefix())) {
            log.info("The clean task of OSS is not supported");
            return;
        }

        BackupRestoreAgentServiceInfo serviceInfo = backupRestoreAgentService.getBackupServiceInfoByName(serviceName);
        // Only hosts whose agent status is ONLINE are cleaned.
        serviceInfo.getHostList().stream().filter(backupHost -> AgentStatus.ONLINE == backupHost.getAgentStatus())
            .forEach(backupHost -> {
            // No host id is set here, because cleanExpiredData resolves the host from IP and SSH
            // port.
            AgentMachineInfo agent = AgentMachineInfo.builder()
                .ip(backupHost.getIp())
                .sshPort(backupHost.getSshPort())
                .rpcPort(backupHost.getRpcPort())
                .agentType(AgentType.fromValue(backupHost.getType()))
                .build();

            String clusterStorageUrl = storageUri + "/" + clusterName;
            try {
                backupAgentOpsService.cleanExpiredData(agent, clusterStorageUrl, backupDataRetentionDays);
            } catch (Exception e) {
                log.warn("cleanExpiredData failed on agent={}, clusterStorageUrl={}, backupDataRetentionDays={}", agent,
                    clusterStorageUrl, backupDataRetentionDays);
                log.warn("exception message:", e);
            }
        });

    }

    /**
     * Hosts are visited regardless of agent status, and an executor is created for each host.
     */
    public void cleanBackupAgentLog(long taskId) {
        log.info("create clean backup agent log task: {}", taskId);

        List<BackupRestoreAgentServiceInfo> agentServices = backupRestoreAgentService.listAllBackupRestoreServiceInfo();
        for (BackupRestoreAgentServiceInfo agentService : agentServices) {
            for (BackupHost backupHost : agentService.getHostList()) {
                AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(backupHost.getHostId());
                CleanBackupAgentLogRequest request = new CleanBackupAgentLogRequest();
                request.setTaskId(taskId);
                // The threshold is a fraction turned into an integer percent by truncation: 0.855
                // becomes 85.
                request.setDiskThreshold(
                    (int) (propertyManager.getBackupAgentLogDiskThreshold().doubleValue() * 100));
                request.setExpiredDays(propertyManager.getBackupAgentLiboblogExpiredDays());
                try {
                    agentExecutor.cleanBackupAgentLog(request);
                } catch (Exception e) {
                    log.error("clean backup agent failed, ex={}", ExceptionUtils.getStackTrace(e));
                }
            }
        }
    }
}
