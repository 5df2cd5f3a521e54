/*
 * Runs once after injection at startup: it reloads the backup agent YAML metadata, now that
 * PropertyManager is available for the file paths, and then registers the backup tasks
 * automatically unless scheduling is turned off.
 */
package com.veldevel.ocp.backup.internal.configuration;

import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BackupConfiguration {

    /**
     * This is true when the property is absent; false skips only the task registration, not the
     * metadata reload.
     */
    @Value("${ocp.task.enabled:true}")
    private boolean scheduleEnabled = true;

    @Autowired
    private BackupOcpTaskManager backupOcpTaskManager;

    @Autowired
    private BackupDataConfiguration backupDataConfiguration;

    @PostConstruct
    public void init() {
        backupDataConfiguration.initBackupAgentMetaCfg();
        log.info("init backup agent meta cfg");
        if (this.scheduleEnabled) {
            this.backupOcpTaskManager.registerAutomatically();
        }
    }
}
