package com.veldevel.ocp.backup.internal.obsdk;

import com.veldevel.backup.core.template.ObBackupJdbcTemplate;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;

/**
 * Adapts the obsdk connect template of a sys tenant connection to the backup library's template interface.
 */
public class ObBackupConnectTemplate extends ObConnectTemplate implements ObBackupJdbcTemplate {

    public ObBackupConnectTemplate(ConnectProperties connectProperties) {
        super(connectProperties);
    }
}
