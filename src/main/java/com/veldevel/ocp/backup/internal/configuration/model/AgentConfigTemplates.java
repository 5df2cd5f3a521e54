/*
 * Holds the agent config templates parsed from YAML and answers lookups over their items by item
 * name.
 */
package com.veldevel.ocp.backup.internal.configuration.model;

import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.model.configuration.AgentConfigItem;
import com.veldevel.ocp.backup.model.configuration.AgentConfigTemplate;
import com.veldevel.ocp.common.util.StringUtils;

import java.util.List;

import lombok.Data;

@Data
public class AgentConfigTemplates {
    List<AgentConfigTemplate> agentConfigTemplates;

    /**
     * Compares item's name with every item of every template, whatever its agent type, and calls
     * autoFillByTemplate once for each match in list order.
     */
    public void autoFill(AgentConfigItem item) {
        agentConfigTemplates.forEach(agentConfigTemplate -> {
            agentConfigTemplate.getAgentConfigItems().forEach(templateItem -> {
                if (StringUtils.equals(templateItem.getName(), item.getName())) {
                    item.autoFillByTemplate(templateItem);
                }
            });
        });
    }

    /**
     * Takes any BACKUP template and its item named backupdb_user_passwd; Optional.get throws
     * NoSuchElementException if either is absent.
     */
    public String getBackupUserDefaultPassword() {
        List<AgentConfigItem> backupTemplateItems = agentConfigTemplates.stream().filter(
                template -> template.getAgentType() == AgentType.BACKUP).findAny().get().getAgentConfigItems();
        return backupTemplateItems.stream().filter(backupTemplateItem -> StringUtils.equals(
                "backupdb_user_passwd", backupTemplateItem.getName())).findAny().get().getDefaultValue();
    }
}
