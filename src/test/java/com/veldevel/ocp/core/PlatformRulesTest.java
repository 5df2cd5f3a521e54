/*
 * Runs against the Spring context and the metadb: error codes are resolved through I18nService,
 * and LockManager is checked by creating a second LockManager bean that acts as another instance
 * sharing the same distributed_lock table. Keys built in each test carry a random suffix, so the
 * cleanup after each test deletes only the rows that test made.
 */
package com.veldevel.ocp.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;
import com.veldevel.ocp.backup.internal.agent.BackupRestoreAgentService;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.backup.internal.utils.SecondaryBackupUtil;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.core.distributed.lock.LockKeys;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;

import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The platform rules the jobs rest on: an error code resolves to its message with its arguments, and the
 * metadb lock keeps a second instance out until the holder releases it or its lease runs out.
 */
@SpringBootTest
class PlatformRulesTest {

    @Autowired
    private I18nService i18nService;
    @Autowired
    private BackupRestoreAgentService backupRestoreAgentService;
    @Autowired
    private SecondaryBackupUtil secondaryBackupUtil;
    @Autowired
    private LockManager lockManager;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Eight characters of a random UUID, fresh per test instance, so parallel or repeated runs use
     * separate lock keys.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void deleteLockRows() {
        // Also removes rows left behind when a test fails before its lock is released.
        jdbcTemplate.update("DELETE FROM distributed_lock WHERE lock_key LIKE ?", "%" + suffix + "%");
    }

    @Test
    void unknownAgentServiceResolvesToItsMessageWithThePlainId() {
        // This is 2^53 + 1, which a double cannot hold exactly; the expected message shows every
        // digit with no grouping or rounding.
        long id = 9_007_199_254_740_993L;
        assertThatThrownBy(() -> backupRestoreAgentService.getBackupServiceInfoById(id))
                .isInstanceOfSatisfying(UnexpectedException.class, e -> {
                    assertThat(e.getErrorCode()).isEqualTo(ErrorCodes.BACKUP_AGENT_SERVICE_NOT_FOUND_BY_ID);
                    // The expected text under Locale.CHINA is the English message with the id
                    // filled in.
                    assertThat(i18nService.getLocalizedMessage(e.getErrorCode(), e.getArgs(), Locale.CHINA))
                            .isEqualTo("Backup agent service not found, id=9007199254740993");
                });
    }

    @Test
    void everyErrorCodeHasAMessage() {
        // A lookup that returns the code string itself means no message was found; the filter
        // collects such codes and expects none, with null arguments and Locale.ROOT.
        assertThat(Arrays.stream(ErrorCodes.values())
                .filter(code -> code.getCode().equals(i18nService.getLocalizedMessage(code, null, Locale.ROOT))))
                .isEmpty();
    }

    @Test
    void replicationLockKeepsAnotherInstanceOutUntilReleased() {
        ObBackupStorageBaseInfo source = ObBackupStorageBaseInfo.builder()
                .backupStorageType(BackupStorageType.BACKUP_STORAGE_OSS)
                .storageUrl("oss://src-" + suffix + "/data").build();
        ObBackupStorageBaseInfo target = source.withStorageUrl("oss://dst-" + suffix + "/copy");
        // The key the test expects lockAndExecute to hold, built from the storage scheme and both
        // bucket names.
        String key = "oss_src-" + suffix + "_dst-" + suffix;
        // A separately created LockManager acts as a second instance competing for the same rows.
        LockManager otherInstance = applicationContext.getAutowireCapableBeanFactory().createBean(LockManager.class);

        secondaryBackupUtil.lockAndExecute(source, target, lock -> {
            // While the first instance holds the key, the second cannot take it.
            assertThat(otherInstance.obtain(key, 60).tryLock()).isFalse();
            Instant expireAt = lockManager.getExpireAt(lock);
            // Waiting on an already completed future still renews the lease, so the expiry read
            // afterwards must be later.
            secondaryBackupUtil.waitReplicateTaskFinishAndGetResult(
                    CompletableFuture.<BackupReplicateTask>completedFuture(null), lock);
            assertThat(lockManager.getExpireAt(lock)).isAfter(expireAt);
        });

        // Once lockAndExecute has returned the key is free, so the second instance can take and
        // release it.
        Lock lock = otherInstance.obtain(key, 60);
        assertThat(lock.tryLock()).isTrue();
        lock.unlock();
    }

    @Test
    void expiredLeaseIsTakenOverAndTheOldHolderCannotUndoIt() {
        String key = LockKeys.globalKey(BackupOcpTaskManager.class.getName() + "-" + suffix);
        // A one-second lease that is taken and never released models a holder that stopped.
        Lock abandoned = lockManager.obtain(key, 1);
        assertThat(abandoned.tryLock()).isTrue();
        LockManager otherInstance = applicationContext.getAutowireCapableBeanFactory().createBean(LockManager.class);
        AtomicBoolean ran = new AtomicBoolean();

        // The body can only run after the second instance takes the key from the lapsed lease; ran
        // records that it did.
        otherInstance.executeWhileLocked(key, 100, 30, () -> {
            // The old holder may no longer extend a lease it has lost.
            assertThatThrownBy(() -> lockManager.extend(abandoned, 60)).isInstanceOf(IllegalStateException.class);
            // Unlocking through the old holder must not free the new holder's lock, which the
            // failed tryLock after it shows.
            abandoned.unlock();
            assertThat(abandoned.tryLock()).isFalse();
            ran.set(true);
        });
        assertThat(ran).isTrue();
    }
}
