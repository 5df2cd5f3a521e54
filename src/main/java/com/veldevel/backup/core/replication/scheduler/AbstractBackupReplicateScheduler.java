/*
 * Each task gets a thread from a cached pool, and that thread blocks on a fair semaphore until a
 * permit is free. It then splits the task's prefixes into batches and submits them one at a time
 * to a fixed pool of copy threads, where the subclass's listSourceFiles and copyFile do the work.
 * The task thread polls each batch's future, logs progress every interval, and fails the task when
 * a batch outlives its timeout. Cancellation goes through a RunningTask kept under the task name:
 * cancel sets its flag and interrupts the current batch, and the task thread waits for a started
 * batch to stop before it releases the permit and calls taskFinished.
 */
package com.veldevel.backup.core.replication.scheduler;

import com.veldevel.backup.core.replication.enums.BackupReplicateTaskStatus;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.Validate;

/**
 * Runs replication tasks between one backup destination and one secondary destination. A
 * semaphore bounds how many tasks copy at once; the rest wait in line. Subclasses list and copy
 * the files of one kind of storage.
 */
@Slf4j
public abstract class AbstractBackupReplicateScheduler {

    /**
     * Defaults apply when a task's batch setting is null, zero or negative: 12 × 60 × 60 = 43200
     * seconds per batch, progress checked every 60 seconds, and 10 prefixes per batch.
     */
    private static final long DEFAULT_BATCH_TIMEOUT_SECONDS = 12 * 60 * 60L;
    private static final long DEFAULT_BATCH_INTERVAL_SECONDS = 60L;
    private static final int DEFAULT_BATCH_SIZE = 10;
    /**
     * These copy threads are shared by all tasks of this scheduler. Each batch runs as one job, so
     * a batch occupies one thread at a time.
     */
    private static final int COPY_THREADS = 4;

    private final String name;
    /**
     * The semaphore is fair, so waiting tasks get permits in the order they asked for them. The
     * factory passes 1, so one task of a pair copies at a time.
     */
    private final Semaphore semaphore;
    /**
     * The pool is cached so that every queued task has its own thread, which blocks on the
     * semaphore until its turn.
     */
    private final ExecutorService taskExecutor;
    private final ExecutorService copyExecutor;
    /**
     * Maps a task name to its cancel state from addTask until the task's future ends. It is used
     * to refuse duplicate names and to find the task in cancel.
     */
    private final Map<String, RunningTask> runningTasks = new ConcurrentHashMap<>();

    protected AbstractBackupReplicateScheduler(String name, int concurrency) {
        this.name = name;
        this.semaphore = new Semaphore(concurrency, true);
        this.taskExecutor = Executors.newCachedThreadPool(daemonThreads(name + "-task"));
        // Both pools create daemon threads, so their threads do not keep the JVM running.
        this.copyExecutor = Executors.newFixedThreadPool(COPY_THREADS, daemonThreads(name + "-copy"));
    }

    /**
     * The keys of the source files that start with the prefix.
     */
    protected abstract List<String> listSourceFiles(BackupReplicateTask task, String prefix) throws Exception;

    /**
     * Copies one source file, by its key, to the same place under the target's root.
     */
    protected abstract void copyFile(BackupReplicateTask task, String sourceKey) throws Exception;

    /**
     * Queues the task. The future ends with the task itself, its status SUCCESS, FAILED or
     * CANCELED; a task of the same name already queued or running is refused.
     */
    public Future<BackupReplicateTask> addTask(BackupReplicateTask task) {
        Validate.notNull(task, "task");
        Validate.notNull(task.getSourceConnectInfo(), "sourceConnectInfo");
        Validate.notNull(task.getTargetConnectInfo(), "targetConnectInfo");
        String taskName = task.getTaskName();
        RunningTask running = new RunningTask();
        // putIfAbsent checks for the name and registers it in one step, so two concurrent adds of
        // the same name cannot both pass.
        Validate.isTrue(runningTasks.putIfAbsent(taskName, running) == null,
                "replication task %s is already scheduled", taskName);
        task.setStatus(BackupReplicateTaskStatus.INIT);
        try {
            return taskExecutor.submit(() -> {
                try {
                    return runTask(task, running);
                } finally {
                    // The two-argument remove drops the entry only while it still maps to this
                    // task's RunningTask.
                    runningTasks.remove(taskName, running);
                }
            });
        } catch (RuntimeException e) {
            // If the pool rejects the submission, the name is freed before the exception reaches
            // the caller, so the task can be added again later.
            runningTasks.remove(taskName, running);
            throw e;
        }
    }

    /**
     * Asks a queued or running task to stop. False when this scheduler does not know the task.
     */
    public boolean cancel(String taskName) {
        RunningTask running = runningTasks.get(taskName);
        if (running == null) {
            return false;
        }
        // A task still waiting for the semaphore is not interrupted. It sees the flag once it gets
        // the permit and ends CANCELED without copying anything.
        running.canceled.set(true);
        Future<?> batch = running.currentBatch;
        if (batch != null) {
            // Cancelling the future interrupts the copy thread. copyBatch also checks the flag
            // before each file, so the batch stops at the next file even when the copy in progress
            // ignores the interrupt.
            batch.cancel(true);
        }
        log.info("cancel requested for replication task {} on scheduler {}", taskName, name);
        return true;
    }

    private BackupReplicateTask runTask(BackupReplicateTask task, RunningTask running) {
        String taskName = task.getTaskName();
        try {
            // The thread blocks here while other tasks of the pair hold the permit. An interrupt
            // while waiting ends the task CANCELED, without releasing a permit it never got and
            // without calling taskFinished.
            semaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return finish(task, BackupReplicateTaskStatus.CANCELED, "interrupted while waiting to run");
        }
        try {
            if (running.canceled.get()) {
                return finish(task, BackupReplicateTaskStatus.CANCELED, "canceled before start");
            }
            task.setStatus(BackupReplicateTaskStatus.RUNNING);
            log.info("replication task {} started, prefixes={}", taskName, task.getPrefixList());
            long timeoutSeconds = positiveOr(task.getBatchTaskTimeout(), DEFAULT_BATCH_TIMEOUT_SECONDS);
            long intervalSeconds = positiveOr(task.getBatchTaskInterval(), DEFAULT_BATCH_INTERVAL_SECONDS);
            // For example, 25 prefixes with a batch size of 10 give batches of 10, 10 and 5. A
            // null prefix list gives no batch at all, and the task ends SUCCESS with 0 files
            // copied.
            int batchSize = task.getBatchTaskSize() == null || task.getBatchTaskSize() <= 0
                    ? DEFAULT_BATCH_SIZE : task.getBatchTaskSize();
            List<String> prefixes = task.getPrefixList() == null ? new ArrayList<>() : task.getPrefixList();
            // One counter is shared by every batch of the task, so the logged count is the running
            // total.
            AtomicLong copied = new AtomicLong();
            for (List<String> batch : ListUtils.partition(prefixes, batchSize)) {
                if (running.canceled.get()) {
                    return finish(task, BackupReplicateTaskStatus.CANCELED, "canceled");
                }
                AtomicBoolean started = new AtomicBoolean(false);
                CountDownLatch stopped = new CountDownLatch(1);
                running.batchStarted = started;
                running.batchStopped = stopped;
                running.currentBatch = copyExecutor.submit(() -> {
                    // The copy job claims the batch by setting started. If awaitBatchStopped has
                    // already claimed it, the job returns without copying; the latch is only
                    // waited on for a job that did start, and that job always counts it down.
                    if (!started.compareAndSet(false, true)) {
                        return null;
                    }
                    try {
                        return copyBatch(task, batch, running, copied);
                    } finally {
                        stopped.countDown();
                    }
                });
                // When waitBatch returns false it has already set the final status, so the task is
                // returned as it stands.
                if (!waitBatch(task, running, timeoutSeconds, intervalSeconds, copied)) {
                    return task;
                }
            }
            log.info("replication task {} done, {} files copied", taskName, copied.get());
            return finish(task, BackupReplicateTaskStatus.SUCCESS, null);
        } catch (InterruptedException e) {
            // The task thread itself was interrupted, for example when the future from addTask is
            // cancelled with interruption. The batch is stopped and awaited so that the permit and
            // the subclass's storage clients are not freed while files are still being copied.
            running.canceled.set(true);
            running.currentBatch.cancel(true);
            awaitBatchStopped(running);
            Thread.currentThread().interrupt();
            return finish(task, BackupReplicateTaskStatus.CANCELED, "interrupted while running");
        } catch (Exception e) {
            log.warn("replication task {} failed", taskName, e);
            return finish(task, BackupReplicateTaskStatus.FAILED, e.getMessage());
        } finally {
            // The permit is released first, then taskFinished runs. This happens for every task
            // that got past the semaphore, whatever its outcome.
            semaphore.release();
            taskFinished(task);
        }
    }

    /**
     * Called once a task has ended, whatever the outcome, to free what the task held.
     */
    protected void taskFinished(BackupReplicateTask task) {
    }

    /**
     * Waits for the current batch, logging progress each interval. False when the task ended
     * (its status then says how).
     */
    private boolean waitBatch(BackupReplicateTask task, RunningTask running, long timeoutSeconds,
            long intervalSeconds, AtomicLong copied) throws InterruptedException {
        // The deadline is fixed once per batch, and each wait lasts at most one interval so
        // progress is logged regularly. For example, a timeout of 3600 and an interval of 60 allow
        // up to 60 waits before the batch is cancelled and the task fails.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        Future<?> batch = running.currentBatch;
        while (true) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                batch.cancel(true);
                finish(task, BackupReplicateTaskStatus.FAILED,
                        String.format("batch not finished within %s seconds", timeoutSeconds));
                return false;
            }
            try {
                // The wait is trimmed to the time left, so the last wait does not run past the
                // deadline.
                batch.get(Math.min(remaining, TimeUnit.SECONDS.toNanos(intervalSeconds)), TimeUnit.NANOSECONDS);
                return true;
            } catch (TimeoutException e) {
                log.info("replication task {} running, {} files copied", task.getTaskName(), copied.get());
            } catch (CancellationException e) {
                // The batch future was cancelled by cancel(). A copy that is already running is
                // awaited before the task is reported CANCELED.
                awaitBatchStopped(running);
                finish(task, BackupReplicateTaskStatus.CANCELED, "canceled");
                return false;
            } catch (ExecutionException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                // copyBatch throws InterruptedException once it sees the cancel flag, so an error
                // that follows a cancel request is reported as CANCELED. Any other error fails the
                // task with the cause's message.
                if (running.canceled.get()) {
                    finish(task, BackupReplicateTaskStatus.CANCELED, "canceled");
                } else {
                    log.warn("replication task {} batch failed", task.getTaskName(), cause);
                    finish(task, BackupReplicateTaskStatus.FAILED, cause.getMessage());
                }
                return false;
            }
        }
    }

    /**
     * Runs in a copy thread: it lists each prefix, then copies the listed files one by one. The
     * first list or copy that throws ends the batch and, through waitBatch, the task.
     */
    private Void copyBatch(BackupReplicateTask task, List<String> prefixes, RunningTask running, AtomicLong copied)
            throws Exception {
        for (String prefix : prefixes) {
            List<String> files = listSourceFiles(task, prefix);
            if (CollectionUtils.isEmpty(files)) {
                log.debug("no file under prefix {}", prefix);
                continue;
            }
            for (String file : files) {
                if (running.canceled.get() || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("replication canceled");
                }
                copyFile(task, file);
                copied.incrementAndGet();
            }
        }
        return null;
    }

    /**
     * Sets the final status and message and logs every outcome except SUCCESS. It returns the task
     * so callers can return it directly.
     */
    private BackupReplicateTask finish(BackupReplicateTask task, BackupReplicateTaskStatus status, String errorMsg) {
        task.setStatus(status);
        task.setErrorMsg(errorMsg);
        if (status != BackupReplicateTaskStatus.SUCCESS) {
            log.warn("replication task {} ended with {}: {}", task.getTaskName(), status, errorMsg);
        }
        return task;
    }

    /**
     * Waits until the copy of the current batch has stopped; returns at once if it never started.
     */
    private static void awaitBatchStopped(RunningTask running) {
        // compareAndSet both tests and claims the batch. If the job had not started, marking it
        // started makes it skip its work when the pool runs it, so there is nothing to wait for.
        if (running.batchStarted.compareAndSet(false, true)) {
            return;
        }
        boolean interrupted = false;
        // The loop keeps waiting through interrupts, because returning early would free the permit
        // while a copy is still running. The interrupt flag is restored afterwards.
        while (true) {
            try {
                running.batchStopped.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Null, zero and negative values all fall back to the default; for example, a batch timeout of
     * 0 becomes 43200 seconds.
     */
    private static long positiveOr(Long value, long defaultValue) {
        return value == null || value <= 0 ? defaultValue : value;
    }

    private static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            // Threads are named with the prefix and a per-factory counter, for example
            // "<name>-copy-1".
            Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Per-task state shared by the task thread, its copy thread and callers of cancel. The batch
     * fields are volatile and replaced for each batch, so cancel and awaitBatchStopped see the
     * latest batch.
     */
    private static class RunningTask {
        private final AtomicBoolean canceled = new AtomicBoolean(false);
        private volatile Future<?> currentBatch;
        private volatile AtomicBoolean batchStarted;
        private volatile CountDownLatch batchStopped;
    }
}
