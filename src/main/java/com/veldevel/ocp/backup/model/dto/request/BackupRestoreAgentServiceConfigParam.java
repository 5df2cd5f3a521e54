package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.model.configuration.AgentConfigItem;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to install or change an agent service: its name, agent type and package, hosts, config
 * items per agent type, log clean threshold and storage.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupRestoreAgentServiceConfigParam {

    private String name;

    private AgentType agentType;

    private String rpmVersion;

    private List<Long> hostIdList;

    private Long logCleanPercentageThreshold;

    private ObBackupStorageParam obBackupStorageParam;

    private Map<AgentType, List<AgentConfigItem>> agentTypeAndConfigItemsMap;

    /**
     * Confirms that changed agent configs may restart the agents.
     */
    private boolean confirmToUpdateAgentConfig;
}
