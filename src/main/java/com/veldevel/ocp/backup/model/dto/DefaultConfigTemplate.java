package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.model.configuration.AgentConfigItem;
import com.veldevel.ocp.backup.model.configuration.AgentMetaDbInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a form for a new agent service offers: the agent types, storage types, the config items
 * to fill in and the agent metadb choices.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DefaultConfigTemplate {

    private List<String> configTypeOptionList;

    private List<String> storageTypeOptions;

    private List<AgentConfigItem> templateItemList;

    private List<AgentMetaDbInfo> agentMetaDbInfoList;
}
