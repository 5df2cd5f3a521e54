package com.veldevel.backup.core.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared thread pools of the backup code. Each pool grows on demand up to its limit; once all
 * its threads are busy, a new job runs on the thread that submits it, so jobs that wait for other
 * jobs of the same pool cannot block it.
 */
public final class BackupExecutorFactory {

    private static final ExecutorService BACKUP_COMMON_EXECUTOR = newPool("backup-common", 8, 64);

    private static final ExecutorService BACKUP_STORAGE_EXECUTOR = newPool("backup-storage", 4, 32);

    private BackupExecutorFactory() {
    }

    /**
     * For reading backup information and other general parallel work.
     */
    public static ExecutorService getBackupCommonExecutor() {
        return BACKUP_COMMON_EXECUTOR;
    }

    /**
     * For work against backup storage, such as computing storage usage.
     */
    public static ExecutorService getBackupStorageExecutor() {
        return BACKUP_STORAGE_EXECUTOR;
    }

    private static ExecutorService newPool(String name, int coreSize, int maxSize) {
        AtomicInteger counter = new AtomicInteger();
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        return new ThreadPoolExecutor(coreSize, maxSize, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(),
                threadFactory, new ThreadPoolExecutor.CallerRunsPolicy());
    }
}
