package com.veldevel.ocp.obsdk;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;

import java.util.concurrent.TimeUnit;

/**
 * Remembers the connect properties whose connection failed, so that callers fail fast instead of
 * trying again at once. A failure is remembered for a minute, after which a connection is tried anew.
 */
public final class ObSdkContext {

    private static final long FAILED_STATE_SECONDS = 60L;
    private static final long MAX_ENTRIES = 1000L;

    private static final Cache<ConnectProperties, Boolean> CONNECT_STATES = Caffeine.newBuilder()
            .expireAfterWrite(FAILED_STATE_SECONDS, TimeUnit.SECONDS)
            .maximumSize(MAX_ENTRIES)
            .build();

    private ObSdkContext() {}

    /**
     * Whether a connection with these properties failed lately.
     */
    public static boolean connectFailed(ConnectProperties connectProperties) {
        return connectProperties != null && Boolean.FALSE.equals(CONNECT_STATES.getIfPresent(connectProperties));
    }

    /**
     * Records the outcome of a connection: false remembers the failure, true forgets it.
     */
    public static void setConnectState(ConnectProperties connectProperties, boolean connected) {
        if (connectProperties == null) {
            return;
        }
        if (connected) {
            CONNECT_STATES.invalidate(connectProperties);
        } else {
            CONNECT_STATES.put(connectProperties, Boolean.FALSE);
        }
    }
}
