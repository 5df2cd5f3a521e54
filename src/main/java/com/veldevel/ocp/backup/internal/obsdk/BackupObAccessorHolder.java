/*
 * Caches built BackupObAccessor instances in a Caffeine cache keyed by connection properties.
 * BackupObAccessors checks this cache before building an accessor and stores each new one here.
 */
package com.veldevel.ocp.backup.internal.obsdk;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.backup.core.obsdk.accessor.BackupObAccessor;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;

import java.util.concurrent.TimeUnit;

public class BackupObAccessorHolder {

    private long cacheSize = 200L;
    private long maxIdleSeconds = 7200L; // 2 hours
    private Cache<ConnectProperties, BackupObAccessor> cache;

    public BackupObAccessorHolder() {
        // The field initializers run before this body, so the cache gets the 200-entry and
        // 7200-second limits. Changing those fields later would not reconfigure the cache that is
        // already built.
        cache = Caffeine.newBuilder()
                .expireAfterAccess(maxIdleSeconds, TimeUnit.SECONDS)
                .maximumSize(cacheSize)
                .build();
    }

    void put(ConnectProperties key, BackupObAccessor backupObAccessor) {
        cache.put(key, backupObAccessor);
    }

    BackupObAccessor get(ConnectProperties key) {
        return cache.getIfPresent(key);
    }
}
