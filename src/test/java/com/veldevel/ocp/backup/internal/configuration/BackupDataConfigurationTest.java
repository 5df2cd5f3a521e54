package com.veldevel.ocp.backup.internal.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.backup.enums.PhysicalBackupAbility;
import com.veldevel.ocp.backup.internal.utils.BackupAbilityUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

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

    @Test
    void loadsAllFourFiles() {
        assertThat(backupDataConfiguration.getAgentConfigTemplates().getAgentConfigTemplates())
                .allSatisfy(template -> assertThat(template.getAgentConfigItems())
                        .allSatisfy(item -> assertThat(item.getAgentType()).isEqualTo(template.getAgentType())))
                .extracting("agentType").containsExactly(AgentType.BACKUP, AgentType.RESTORE);
        assertThat(backupDataConfiguration.getAgentConfigTemplates().getBackupUserDefaultPassword()).isNotNull();
        assertThat(backupDataConfiguration.getAgentObRelationConfig().findAgentMetaDbNameByObVersion("2.2.50"))
                .isEqualTo("meta_v2");
        assertThat(backupDataConfiguration.getAgentObRelationConfig().findAgentMetaDbNameByAgentShortVersion("1.5.0"))
                .isEqualTo("meta_v1");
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

        assertThat(backupAbilityUtils.isSupportAbility("2.2.76", PhysicalBackupAbility.SECONDARY_BACKUP)).isTrue();
        assertThat(backupAbilityUtils.isSupportAbility("2.2.75", PhysicalBackupAbility.SECONDARY_BACKUP)).isFalse();
    }
}
