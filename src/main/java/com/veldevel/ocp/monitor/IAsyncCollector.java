package com.veldevel.ocp.monitor;

import java.util.function.Consumer;

/**
 * A collector whose values arrive asynchronously through a callback, and which is registered for
 * periodic collection and unregistered again.
 *
 * @param <T> the type of the collected values
 */
public interface IAsyncCollector<T> {

    /**
     * Starts a collection; each value is handed to the callback when it is ready.
     */
    void asyncCollect(Consumer<T> callback);

    /**
     * Registers periodic collection every periodMinutes; false when the registration did not take.
     */
    boolean register(int periodMinutes);

    void unregister();
}
