/*
 * Creates a BACKUP agent service from the default config template, then reads it back, re-submits
 * it and deletes it, checking metadb rows between steps. The test builds the request from the
 * template's BACKUP items, sets two of them, and installs the service. It finds the service id by
 * name, compares the stored item values with the ones set, and expects a resubmission of the same
 * param to fail. After deletion it checks that no config meta rows remain. cleanUp deletes every
 * table's rows by the random name, so it also clears rows left by a failed run.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.logical.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.model.configuration.AgentConfigItem;
import com.veldevel.ocp.backup.model.dto.DefaultConfigTemplate;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.BackupRestoreAgentServiceConfigParam;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStorageParam;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The agent service job: a BACKUP service created from the default template keeps its config items, is
 * found unchanged when the same config comes again, and leaves no config rows once deleted. No host is
 * given, so no deploy task runs.
 */
@SpringBootTest
class BackupAgentManagerTest {

    @Autowired
    private IBackupAgentManager backupAgentManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Random suffix in [1_000_000, 9_000_000). The name serves as service name, config name and
     * storage config name, and it is the prefix of the backup_config_meta names that the final
     * check and cleanUp match with LIKE.
     */
    private final String name = "agent" + ThreadLocalRandom.current().nextLong(1_000_000L, 9_000_000L);

    @AfterEach
    void cleanUp() {
        // Rows are removed by name rather than id because the service id exists only inside the
        // test.
        SecurityContextHolder.clearContext();
        jdbcTemplate.update("DELETE FROM backup_restore_service WHERE name = ?", name);
        jdbcTemplate.update("DELETE FROM backup_restore_config WHERE config_name = ?", name);
        jdbcTemplate.update("DELETE FROM backup_config_meta WHERE config_name LIKE ?", name + "%");
        jdbcTemplate.update("DELETE FROM backup_storage WHERE config_name = ?", name);
    }

    @Test
    void storedConfigIsReadBackComparedAndDeleted() {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                AuthenticatedUser.builder().id(1L).username("tester").build(), null, List.of()));
        DefaultConfigTemplate template = backupAgentManager.getDefaultConfigTemplate();
        // Uses the second metadb entry of the template, so the template must list at least two, or
        // get(1) throws IndexOutOfBoundsException.
        String dbName = template.getAgentMetaDbInfoList().get(1).getDynamicAgentMetaDbName();
        // Keeps only BACKUP items and passes each through AgentConfigItem::clone. The values set
        // below go on those results, not on the items read from the template.
        List<AgentConfigItem> items = template.getTemplateItemList().stream()
                .filter(item -> item.getAgentType() == AgentType.BACKUP).map(AgentConfigItem::clone)
                .collect(Collectors.toList());
        // Two items get values: the metadb database name takes the template's dynamic name, and
        // the backup db password takes a fixed test value that the read-back checks.
        items.stream().filter(item -> item.getName().equals("metadb_database_name"))
                .forEach(item -> item.setCurrentValue(dbName));
        items.stream().filter(item -> item.getName().equals("backupdb_user_passwd"))
                .forEach(item -> item.setCurrentValue("secret"));
        // An empty host list with a log clean threshold of 80. Storage is a file URL under /data
        // named after the service.
        BackupRestoreAgentServiceConfigParam param = BackupRestoreAgentServiceConfigParam.builder()
                .name(name).agentType(AgentType.BACKUP).hostIdList(List.of()).logCleanPercentageThreshold(80L)
                .agentTypeAndConfigItemsMap(Map.of(AgentType.BACKUP, items))
                .obBackupStorageParam(ObBackupStorageParam.builder().configName(name)
                        .obBackupStorageBaseInfo(ObBackupStorageBaseInfo.builder()
                                .backupStorageType(BackupStorageType.BACKUP_STORAGE_FILE)
                                .storageUrl("/data/" + name).build()).build())
                .build();
        backupAgentManager.installBackupRestoreAgentService(param);
        // The install call's return value is not used, so the new service's id is looked up by its
        // unique name.
        Long serviceId = jdbcTemplate.queryForObject("SELECT id FROM backup_restore_service WHERE name = ?",
                Long.class, name);

        // Collectors.toMap throws on duplicate item names and on a null current value, so every
        // stored BACKUP item must have a unique name and a value for this to build.
        Map<String, String> stored = backupAgentManager.getBackupRestoreAgentService(serviceId)
                .getAgentTypeAndConfigItemsMap().get(AgentType.BACKUP).stream()
                .collect(Collectors.toMap(AgentConfigItem::getName, AgentConfigItem::getCurrentValue));
        assertThat(stored).containsEntry("metadb_database_name", dbName)
                .containsEntry("backupdb_user_passwd", "secret");
        // The same param object is passed again, so nothing differs; the check reads the error
        // code through the errorCode property.
        assertThatThrownBy(() -> backupAgentManager.updateBackupRestoreAgentServiceConfig(serviceId, param))
                .isInstanceOf(UnexpectedException.class)
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.BACKUP_AGENT_SERVICE_CONFIG_NO_CHANGE);

        // Deletion must also remove the config meta rows whose names start with the service name.
        backupAgentManager.deleteBackupRestoreAgentService(serviceId);
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM backup_config_meta WHERE config_name LIKE ?",
                Integer.class, name + "%")).isZero();
    }
}
