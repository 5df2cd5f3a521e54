/*
 * Returns a BackupObAccessor for the given connection properties, reusing a cached one when
 * present. Otherwise it builds one on a tenant connect template and caches it. The holder is
 * static, so every caller in the process shares one cache, and validation runs before any lookup.
 */
package com.veldevel.ocp.backup.internal.obsdk;

import com.veldevel.backup.core.facade.BackupObAccessorFactory;
import com.veldevel.backup.core.obsdk.accessor.BackupObAccessor;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;

import org.apache.commons.lang3.Validate;

public class BackupObAccessors {

    private static final BackupObAccessorHolder holder = new BackupObAccessorHolder();

    private BackupObAccessors() {}

    private static void validate(ConnectProperties connectProperties) {
        // Null is rejected here with a readable message, before validate() would be invoked on it.
        Validate.notNull(connectProperties, "The input connectProperties is null.");
        connectProperties.validate();
    }


    public static BackupObAccessor newBackupObAccessor(ConnectProperties connectProperties) {
        validate(connectProperties);


        // A null result means the key was never stored, has expired or was evicted, so a new
        // accessor is built below.
        BackupObAccessor backupObAccessor = holder.get(connectProperties);
        if (backupObAccessor != null) {
            return backupObAccessor;
        }

        ObTenantBackupConnectTemplate connectTemplate = new ObTenantBackupConnectTemplate(connectProperties);
        backupObAccessor = BackupObAccessor.builder()
                .backupAccessor(BackupObAccessorFactory.newBackupAccessor(connectTemplate))
                .build();

        // Storing the new accessor lets later requests with the same key reuse it instead of
        // building another template.
        holder.put(connectProperties, backupObAccessor);
        return backupObAccessor;
    }
}
