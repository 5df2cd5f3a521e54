/*
 * Checks the backup YAML data that BackupDataConfiguration loads when the context starts, and the
 * abilities that BackupAbilityUtils derives from it by cluster version. The third test adds a
 * property source that points the two agent YAML path settings at temporary files, then calls
 * initBackupAgentMetaCfg again so it reads those files. Afterwards it removes the source and calls
 * initBackupAgentMetaCfg once more, so later tests sharing the cached context see the bundled data
 * again.
 */
package com.veldevel.ocp.backup.internal.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.backup.enums.PhysicalBackupAbility;
import com.veldevel.ocp.backup.internal.utils.BackupAbilityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * The four backup YAML files as BackupDataConfiguration loads them in the application context, and
 * the abilities BackupAbilityUtils answers from them by cluster version.
 */
@SpringBootTest
class BackupDataConfigurationTest {
    @Autowired
    private BackupDataConfiguration backupDataConfiguration;

    @Autowired
    private BackupAbilityUtils backupAbilityUtils;

    @Autowired
    private ConfigurableEnvironment environment;

    @Test
    void loadsAllFourFiles() {
        // Every item of a template must carry that template's agent type, and the templates come
        // in the order BACKUP, then RESTORE.
        assertThat(backupDataConfiguration.getAgentConfigTemplates().getAgentConfigTemplates())
                .allSatisfy(template -> assertThat(template.getAgentConfigItems())
                        .allSatisfy(item -> assertThat(item.getAgentType()).isEqualTo(template.getAgentType())))
                .extracting("agentType").containsExactly(AgentType.BACKUP, AgentType.RESTORE);
        assertThat(backupDataConfiguration.getAgentConfigTemplates().getBackupUserDefaultPassword()).isNotNull();
        // The relations file maps both cluster versions and agent short versions to agent meta
        // database names.
        assertThat(backupDataConfiguration.getAgentObRelationConfig().findAgentMetaDbNameByObVersion("2.2.50"))
                .isEqualTo("meta_v2");
        assertThat(backupDataConfiguration.getAgentObRelationConfig().findAgentMetaDbNameByAgentShortVersion("1.5.0"))
                .isEqualTo("meta_v1");
        // The logical ability relation holds exactly two items.
        assertThat(backupDataConfiguration.getBackupAbilityObVersionRelation().getBackupAbilityItemList()).hasSize(2);
        assertThat(backupDataConfiguration.getPhysicalBackupAbilityObVersionRelation()
                .getPhysicalBackupAbilityItems()).isNotEmpty();
    }

    @Test
    void answersAbilitiesByClusterVersion() {
        assertThat(backupAbilityUtils.getBackupAbility(1L, "2.1.0")).isEqualTo(BackupAbility.LOGICAL_BACKUP);
        assertThat(backupAbilityUtils.getBackupAbility(1L, "2.2.76")).isEqualTo(BackupAbility.LOGICAL_AND_PHYSICAL);
        assertThat(backupAbilityUtils.getBackupAbility(1L, "3.0.0.0")).isEqualTo(BackupAbility.PHYSICAL_BACKUP);
        assertThat(backupAbilityUtils.getBackupAbility(1L, "not-a-version")).isEqualTo(BackupAbility.INVALID);

        // Secondary backup holds at 2.2.76 but not one patch lower, which pins the boundary of
        // that ability item.
        assertThat(backupAbilityUtils.isSupportAbility("2.2.76", PhysicalBackupAbility.SECONDARY_BACKUP)).isTrue();
        assertThat(backupAbilityUtils.isSupportAbility("2.2.75", PhysicalBackupAbility.SECONDARY_BACKUP)).isFalse();
    }

    @Test
    void loadsTheFilesThePathSettingsNameWhenInitRuns(@TempDir Path dir) throws IOException {
        String bundled;
        // The bundled file is copied so the test file differs from it only in the meta database
        // name.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("backup_agent_ob_relations_config.yaml")) {
            bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The final assertion shows that version 2.1.0 maps to meta_v1 in the bundled data. After
        // the reload, the same lookup must return meta_own, which proves the custom file was read.
        Path relations = Files.writeString(dir.resolve("relations.yaml"), bundled.replace("meta_v1", "meta_own"));
        // The template file declares only a RESTORE template with no items, so a reload from it
        // leaves exactly one template.
        Path templates = Files.writeString(dir.resolve("templates.yaml"),
                "agentConfigTemplates:\n  - agentType: RESTORE\n    agentConfigItems: []\n");
        // addFirst gives this source precedence over any other source that defines the same keys.
        environment.getPropertySources().addFirst(new MapPropertySource("agentYamlPaths", Map.of(
                "ocp.backup.agent.ob-relations-yaml-path", relations.toString(),
                "ocp.backup.agent.config-template-yaml-path", templates.toString())));
        try {
            // The path settings are read when init runs, so adding the properties alone changes
            // nothing loaded.
            backupDataConfiguration.initBackupAgentMetaCfg();
            assertThat(backupDataConfiguration.getAgentObRelationConfig().findAgentMetaDbNameByObVersion("2.1.0"))
                    .isEqualTo("meta_own");
            assertThat(backupDataConfiguration.getAgentConfigTemplates().getAgentConfigTemplates())
                    .extracting("agentType").containsExactly(AgentType.RESTORE);
        } finally {
            // Restoring inside finally keeps the shared bean on the bundled files even if an
            // assertion above fails.
            environment.getPropertySources().remove("agentYamlPaths");
            backupDataConfiguration.initBackupAgentMetaCfg();
        }
        // This confirms the second init really reloaded the bundled relations file.
        assertThat(backupDataConfiguration.getAgentObRelationConfig().findAgentMetaDbNameByObVersion("2.1.0"))
                .isEqualTo("meta_v1");
    }
}
