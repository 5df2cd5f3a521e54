/*
 * Loads four YAML files into typed objects, exposed through getters: backup agent config
 * templates, agent-to-OB version relations, and two backup ability-by-OB-version relations. For
 * each file it opens the external file named by a path setting when one is given, uses the
 * classpath copy otherwise, and parses the stream with SnakeYAML into the field that matches the
 * file's class type. Loading runs in the constructor with bundled files only, and again when
 * BackupConfiguration calls initBackupAgentMetaCfg at startup.
 */
package com.veldevel.ocp.backup.internal.configuration;

import com.veldevel.ocp.backup.internal.configuration.model.AgentConfigTemplates;
import com.veldevel.ocp.backup.internal.configuration.model.AgentObRelationConfig;
import com.veldevel.ocp.backup.internal.configuration.model.BackupAbilityObVersionRelation;
import com.veldevel.ocp.backup.internal.configuration.model.ConfigMeta;
import com.veldevel.ocp.backup.internal.configuration.model.PhysicalBackupAbilityObVersionRelation;
import com.veldevel.ocp.core.property.PropertyManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.yaml.snakeyaml.Yaml;

@Slf4j
@Service
public class BackupDataConfiguration {
    /**
     * Each of these four fields holds the result of the latest load; a reload assigns a new object
     * rather than changing the old one.
     */
    @Getter
    private AgentObRelationConfig agentObRelationConfig;
    @Getter
    private AgentConfigTemplates agentConfigTemplates;
    @Getter
    private BackupAbilityObVersionRelation backupAbilityObVersionRelation;
    @Getter
    private PhysicalBackupAbilityObVersionRelation physicalBackupAbilityObVersionRelation;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * One entry per YAML file, built by each initBackupAgentMetaCfg call from the path settings of that
     * moment. An entry whose full path is null or empty is read only from the classpath resource of the
     * same name.
     */
    private List<ConfigMeta> configMetaList;

    /**
     * Loads the bundled files once during construction, before PropertyManager is injected, so the getters
     * are populated before init runs again at start and reads the path settings.
     */
    public BackupDataConfiguration() {
        initBackupAgentMetaCfg();
    }

    /**
     * Only the first two files can come from a path setting, since the two ability relation
     * entries are built with a null full path. While propertyManager is still null, as during
     * construction, all four files are read from the classpath.
     */
    public void initBackupAgentMetaCfg() {
        configMetaList = Arrays.asList(
            ConfigMeta.builder().configFileFullName(propertyManager == null ? null : propertyManager.getBackupAgentConfigTemplateConfYamlFullPathName())
                            .configFileName("backup_agent_config_template.yaml").classType(
                                    AgentConfigTemplates.class).build(),
                    ConfigMeta.builder().configFileFullName(propertyManager == null ? null : propertyManager.getBackupAgentObRelationConfYamlFullPathName())
                            .configFileName("backup_agent_ob_relations_config.yaml").classType(
                                    AgentObRelationConfig.class).build(),
                    ConfigMeta.builder().configFileFullName(null)
                            .configFileName("backup_ability_ob_version_relation_config.yaml").classType(
                                    BackupAbilityObVersionRelation.class).build(),
                    ConfigMeta.builder().configFileFullName(null).configFileName(
                            "physical_backup_ability_ob_version_relation_config.yaml").classType(
                            PhysicalBackupAbilityObVersionRelation.class).build());
        configMetaList.forEach(configMeta -> {
            InputStream yamlStream = null;
            if (StringUtils.isNotEmpty(configMeta.getConfigFileFullName())) {
                // If opening fails, the error is only logged, and yamlStream stays null so the
                // next step takes the bundled copy.
                try {
                    yamlStream = new FileInputStream(configMeta.getConfigFileFullName());
                    log.info("read from {}", configMeta.getConfigFileFullName());
                } catch (Exception e) {
                    log.warn("read from config path failed, path={}, cause={}", configMeta.getConfigFileFullName(),
                            e.getMessage());
                }
            }
            // fall back to the file bundled on the classpath
            if (yamlStream == null) {
                yamlStream = getClass().getClassLoader().getResourceAsStream(configMeta.getConfigFileName());
                log.info("read from {} in jar", configMeta.getConfigFileName());
            }
            // The try-with-resources closes whichever stream was opened. Only IOException, here
            // from closing, is caught; a runtime exception from parsing leaves the forEach and
            // skips the files still to be loaded.
            try (InputStream openedStream = yamlStream) {
                Yaml yaml = new Yaml();
                // The class type is compared by identity to choose which field receives the parsed
                // object.
                if (configMeta.getClassType() == AgentConfigTemplates.class) {
                    agentConfigTemplates = yaml.loadAs(openedStream, AgentConfigTemplates.class);
                    // Each item is given the agent type of the template that holds it, so after
                    // loading every item carries its template's type.
                    agentConfigTemplates.getAgentConfigTemplates().forEach(
                            template -> {
                                template.getAgentConfigItems().forEach(
                                        item -> {
                                            item.setAgentType(template.getAgentType());
                                        });
                            });
                } else if (configMeta.getClassType() == AgentObRelationConfig.class) {
                    agentObRelationConfig = yaml.loadAs(openedStream, AgentObRelationConfig.class);
                } else if (configMeta.getClassType() == BackupAbilityObVersionRelation.class) {
                    backupAbilityObVersionRelation = yaml.loadAs(openedStream, BackupAbilityObVersionRelation.class);
                } else if (configMeta.getClassType() == PhysicalBackupAbilityObVersionRelation.class) {
                    physicalBackupAbilityObVersionRelation = yaml.loadAs(
                            openedStream, PhysicalBackupAbilityObVersionRelation.class);
                }
            } catch (IOException e) {
                log.warn("close config stream failed, file={}, cause={}", configMeta.getConfigFileName(),
                        e.getMessage());
            }
        });
    }
}
