package com.veldevel.backup.core.utils;

import com.veldevel.backup.core.concurrent.BackupExecutorFactory;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs jobs in parallel and waits for all of them.
 */
@Slf4j
public class AsyncUtils {

    private AsyncUtils() {
    }

    /**
     * Runs the jobs on the common backup executor and returns when all have ended.
     */
    public static void runAsync(List<Runnable> runnables) {
        runAsync(runnables, BackupExecutorFactory.getBackupCommonExecutor());
    }

    /**
     * Runs the jobs on the executor and returns when all have ended. A job that throws is logged
     * and does not stop the others.
     */
    public static void runAsync(List<Runnable> runnables, Executor executor) {
        CompletableFuture<?>[] futures = runnables.stream()
                .map(runnable -> CompletableFuture.runAsync(runnable, executor).exceptionally(e -> {
                    log.warn("async job failed", e);
                    return null;
                }))
                .toArray(CompletableFuture[]::new);
        CompletableFuture.allOf(futures).join();
    }
}
