/*
 * Spring component variant of the backup operator factory that connects to the sys tenant with the
 * fixed user "ocp_monitor" returned by getDbUser.
 */
package com.veldevel.ocp.backup.internal.obsdk.factory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SystemBackupObOperatorFactory extends AbstractBackupObOperatorFactory {
    private static final String OCP_SYSTEM_USER = "system";
    private static final String DB_USER = "ocp_monitor";

    @Override
    public String getDbUser() {
        return DB_USER;
    }
}
