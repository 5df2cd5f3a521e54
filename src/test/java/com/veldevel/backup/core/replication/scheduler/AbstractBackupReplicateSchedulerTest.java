/*
 * Drives a scheduler whose copy step blocks on latches that the test controls. copying tells the
 * test that a copy has started, and copyMayEnd lets the copy return. finished and
 * finishedDuringCopy record when taskFinished ran and whether the copy was still running at that
 * moment. Each test gets a fresh instance, so the latches and the task start unused.
 */
package com.veldevel.backup.core.replication.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.replication.enums.BackupReplicateTaskStatus;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * A replication task stopped while a file is being copied ends, and frees what it holds, only once that copy
 * has stopped, as CANCELED, whether the scheduler cancels it or its caller cancels its future.
 */
class AbstractBackupReplicateSchedulerTest {

    private final CountDownLatch copying = new CountDownLatch(1);
    private final CountDownLatch copyMayEnd = new CountDownLatch(1);
    private final CountDownLatch finished = new CountDownLatch(1);
    private final AtomicBoolean copyRunning = new AtomicBoolean();
    /**
     * Set by taskFinished from copyRunning; true would mean the task was finished while its copy
     * was still going.
     */
    private final AtomicBoolean finishedDuringCopy = new AtomicBoolean();

    /**
     * Copies one file per prefix; a copy runs on through interrupts until it may end.
     */
    private final AbstractBackupReplicateScheduler scheduler = new AbstractBackupReplicateScheduler("test", 1) {
        @Override
        protected List<String> listSourceFiles(BackupReplicateTask task, String prefix) {
            return List.of(prefix + "/file");
        }

        @Override
        protected void copyFile(BackupReplicateTask task, String sourceKey) {
            copyRunning.set(true);
            copying.countDown();
            // An interrupt ends await with InterruptedException, which is swallowed, and the loop
            // waits again until copyMayEnd is released, so a cancel cannot cut the copy short.
            while (copyMayEnd.getCount() > 0) {
                try {
                    copyMayEnd.await();
                } catch (InterruptedException e) {
                    // the copy goes on, as a blocking write does
                }
            }
            copyRunning.set(false);
        }

        @Override
        protected void taskFinished(BackupReplicateTask task) {
            finishedDuringCopy.set(copyRunning.get());
            finished.countDown();
        }
    };

    /**
     * The nanoTime suffix gives each task its own name, and cancel finds the task by that name.
     */
    private final BackupReplicateTask task = BackupReplicateTask.builder().taskName("copy-" + System.nanoTime())
            .sourceConnectInfo(new BackupStorageConnectInfo()).targetConnectInfo(new BackupStorageConnectInfo())
            .prefixList(List.of("data")).build();

    @Test
    void cancelThroughTheScheduler() throws Exception {
        Future<BackupReplicateTask> future = scheduler.addTask(task);
        assertThat(copying.await(10, TimeUnit.SECONDS)).isTrue();

        // The task is held in copyFile, so its future must not complete within 300 ms of the
        // cancel.
        assertThat(scheduler.cancel(task.getTaskName())).isTrue();
        assertThatThrownBy(() -> future.get(300, TimeUnit.MILLISECONDS)).isInstanceOf(TimeoutException.class);
        copyMayEnd.countDown();

        // Once the copy returns, the future completes with the task marked CANCELED, and
        // taskFinished saw no running copy.
        assertThat(future.get(10, TimeUnit.SECONDS).getStatus()).isEqualTo(BackupReplicateTaskStatus.CANCELED);
        assertThat(finishedDuringCopy).isFalse();
    }

    @Test
    void cancelOfTheFutureWithInterruption() throws Exception {
        Future<BackupReplicateTask> future = scheduler.addTask(task);
        assertThat(copying.await(10, TimeUnit.SECONDS)).isTrue();

        // Cancelling with interruption interrupts the copy, which keeps going; taskFinished must
        // not run within the next 300 ms.
        future.cancel(true);
        assertThat(finished.await(300, TimeUnit.MILLISECONDS)).isFalse();
        copyMayEnd.countDown();

        assertThat(finished.await(10, TimeUnit.SECONDS)).isTrue();
        // The status is read from the task itself, because get on a cancelled future throws
        // instead of returning a result.
        assertThat(task.getStatus()).isEqualTo(BackupReplicateTaskStatus.CANCELED);
        assertThat(finishedDuringCopy).isFalse();
    }
}
