/*
 * Adapts an ObConnectTemplate to the ObTenantBackupJdbcTemplate interface of the backup core. It
 * reports the compatibility mode as its enum constant name. It answers version checks by passing
 * the connected server version from getObVersion() and the target version to ObSdkUtils.
 */
package com.veldevel.ocp.backup.internal.obsdk;

import com.veldevel.backup.core.template.ObTenantBackupJdbcTemplate;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

public class ObTenantBackupConnectTemplate extends ObConnectTemplate implements ObTenantBackupJdbcTemplate {

    public ObTenantBackupConnectTemplate(ConnectProperties connectProperties) {
        super(connectProperties);
    }

    @Override
    public String getCompatibilityMode() {
        return connectProperties.getCompatibilityMode().name();
    }

    @Override
    public boolean versionBefore(String tarVersion) {
        return ObSdkUtils.versionBefore(getObVersion(), tarVersion);
    }

    @Override
    public boolean versionAfter(String tarVersion) {
        return ObSdkUtils.versionAfter(getObVersion(), tarVersion);
    }
}
