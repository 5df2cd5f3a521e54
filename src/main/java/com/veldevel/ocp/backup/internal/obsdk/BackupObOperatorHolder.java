/*
 * Caches BackupObOperator bundles by connection properties in a Caffeine cache of at most 200
 * entries. Entries idle longer than 7200 seconds are evicted. BackupObOperators reads the cache
 * first and writes every bundle it builds.
 */
package com.veldevel.ocp.backup.internal.obsdk;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.backup.core.obsdk.operator.BackupObOperator;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BackupObOperatorHolder {

    private long cacheSize = 200L;
    private long maxIdleSeconds = 7200L; // 2 hours
    private Cache<ConnectProperties, BackupObOperator> cache;

    public BackupObOperatorHolder() {
        cache = Caffeine.newBuilder()
                .expireAfterAccess(maxIdleSeconds, TimeUnit.SECONDS)
                .maximumSize(cacheSize)
                .build();
    }

    public void put(ConnectProperties key, BackupObOperator ObOperator) {
        cache.put(key, ObOperator);
    }

    /**
     * Returns null on a miss, including after expiry or size eviction, which makes the caller
     * build a new operator.
     */
    public BackupObOperator get(ConnectProperties key) {
        return cache.getIfPresent(key);
    }
}
