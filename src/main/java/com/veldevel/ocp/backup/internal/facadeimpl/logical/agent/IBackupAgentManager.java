/*
 * Declares management of backup and restore agent services. It finds usable hosts and the agent
 * packages on a host, and installs, upgrades, configures, lists, reads and deletes a service by
 * id. It also starts, stops, uninstalls or restarts a service on chosen hosts. Calls that act on
 * machines return lists of TaskInstance, while configuration updates and deletion answer with a
 * BackupAgentOpsResponse.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.logical.agent;

import com.veldevel.ocp.backup.enums.AgentServiceStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.model.dto.BackupHost;
import com.veldevel.ocp.backup.model.dto.BackupRestoreAgentServiceInfo;
import com.veldevel.ocp.backup.model.dto.DefaultConfigTemplate;
import com.veldevel.ocp.backup.model.dto.request.BackupRestoreAgentServiceConfigParam;
import com.veldevel.ocp.backup.model.dto.response.BackupAgentOpsResponse;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IBackupAgentManager {

    List<BackupHost> getAvailableBackupHostList(AgentType agentType, Pageable pageable);

    Page<String> getAgentRpmList(Long hostId, Pageable pageable);

    DefaultConfigTemplate getDefaultConfigTemplate();

    List<TaskInstance> installBackupRestoreAgentService(BackupRestoreAgentServiceConfigParam param);

    Page<BackupRestoreAgentServiceInfo> listBackupRestoreAgentServices(List<AgentType> types, List<AgentServiceStatus> state);

    List<TaskInstance> addBackupRestoreMachines(Long id, List<Long> machineIds);

    List<TaskInstance> upgradeBackupRestoreAgentService(Long id, String version);

    BackupAgentOpsResponse updateBackupRestoreAgentServiceConfig(Long id, BackupRestoreAgentServiceConfigParam param);

    BackupAgentOpsResponse deleteBackupRestoreAgentService(Long id);

    BackupRestoreAgentServiceInfo getBackupRestoreAgentService(Long id);

    /**
     * The hostIds list picks which hosts of service id are acted on. Start, stop, uninstall and
     * restart all share this shape.
     */
    List<TaskInstance> startBackupRestoreAgentService(Long id, List<Long> hostIds);

    List<TaskInstance> stopBackupRestoreAgentService(Long id, List<Long> hostIds);

    List<TaskInstance> uninstallBackupRestoreAgentService(Long id, List<Long> hostIds);

    List<TaskInstance> restartBackupRestoreAgentService(Long id, List<Long> hostIds);

}
