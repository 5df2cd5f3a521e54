package com.veldevel.ocp.core.distributed.lock;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Locks shared by every instance of the program through metadb. A lock is a row of table
 * distributed_lock (key, owner, expiry): taken by inserting the row, or by taking over a row whose
 * lease has expired; released by deleting it. Expiry is measured by the database clock. Within one
 * instance the same key always gives the same {@link Lock}, and a local lock keeps the threads of the
 * instance apart; the lock is reentrant for the thread that holds it.
 */
@Slf4j
@Component
public class LockManager {

    private static final long POLL_MILLIS = 500;

    private static final String TAKE_OVER_SQL = "UPDATE distributed_lock SET owner = ?, "
            + "expire_at = DATE_ADD(NOW(3), INTERVAL ? SECOND) "
            + "WHERE lock_key = ? AND (owner = ? OR expire_at < NOW(3))";
    private static final String INSERT_SQL = "INSERT INTO distributed_lock (lock_key, owner, expire_at) "
            + "VALUES (?, ?, DATE_ADD(NOW(3), INTERVAL ? SECOND))";
    private static final String EXTEND_SQL = "UPDATE distributed_lock "
            + "SET expire_at = DATE_ADD(GREATEST(expire_at, NOW(3)), INTERVAL ? SECOND) "
            + "WHERE lock_key = ? AND owner = ?";
    private static final String EXPIRE_AT_SQL =
            "SELECT expire_at FROM distributed_lock WHERE lock_key = ? AND owner = ?";
    private static final String DELETE_SQL = "DELETE FROM distributed_lock WHERE lock_key = ? AND owner = ?";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Identifies this instance as the owner of the rows it holds.
     */
    private final String owner = UUID.randomUUID().toString();

    private final Map<String, DistributedLock> locks = new ConcurrentHashMap<>();

    /**
     * The lock of the key, whose lease lasts leaseSeconds from each time it is taken. Obtaining does not
     * take the lock; the same key gives the same lock object, with the latest lease.
     */
    public Lock obtain(String key, int leaseSeconds) {
        Validate.notBlank(key, "key must not be blank");
        Validate.isTrue(leaseSeconds > 0, "leaseSeconds must be positive");
        DistributedLock lock = locks.computeIfAbsent(key, DistributedLock::new);
        lock.leaseSeconds = leaseSeconds;
        return lock;
    }

    /**
     * Extends the held lock's lease by the given seconds (counted from now if the lease has run out).
     *
     * @throws IllegalStateException when this instance no longer holds the lock
     */
    public void extend(Lock lock, int seconds) {
        DistributedLock distributedLock = cast(lock);
        int updated = jdbcTemplate.update(EXTEND_SQL, seconds, distributedLock.key, owner);
        if (updated == 0) {
            throw new IllegalStateException("lock " + distributedLock.key + " is not held by this instance");
        }
    }

    /**
     * When the held lock's lease ends.
     *
     * @throws IllegalStateException when this instance does not hold the lock
     */
    public Instant getExpireAt(Lock lock) {
        DistributedLock distributedLock = cast(lock);
        List<Timestamp> expireAt = jdbcTemplate.queryForList(EXPIRE_AT_SQL, Timestamp.class, distributedLock.key, owner);
        if (expireAt.isEmpty()) {
            throw new IllegalStateException("lock " + distributedLock.key + " is not held by this instance");
        }
        return expireAt.get(0).toInstant();
    }

    /**
     * Runs the action holding the key's lock, waiting up to waitSeconds for it, with a lease of
     * leaseSeconds; the lock is released afterwards.
     *
     * @throws IllegalStateException when the lock cannot be taken in time
     */
    public void executeWhileLocked(String key, int leaseSeconds, int waitSeconds, Runnable action) {
        Lock lock = obtain(key, leaseSeconds);
        boolean locked;
        try {
            locked = lock.tryLock(waitSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for lock " + key, e);
        }
        if (!locked) {
            throw new IllegalStateException("lock " + key + " not acquired within " + waitSeconds + " seconds");
        }
        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }

    private DistributedLock cast(Lock lock) {
        Validate.isTrue(lock instanceof DistributedLock, "not a lock of this manager: %s", lock);
        return (DistributedLock) lock;
    }

    /**
     * Takes the row of the key for this instance: takes over our own or an expired row, else inserts one.
     */
    private boolean acquireRow(String key, int leaseSeconds) {
        if (jdbcTemplate.update(TAKE_OVER_SQL, owner, leaseSeconds, key, owner) > 0) {
            return true;
        }
        try {
            return jdbcTemplate.update(INSERT_SQL, key, owner, leaseSeconds) > 0;
        } catch (DataIntegrityViolationException e) {
            // another instance holds the key
            return false;
        }
    }

    private final class DistributedLock implements Lock {
        private final String key;
        private final ReentrantLock localLock = new ReentrantLock();
        private volatile int leaseSeconds;

        private DistributedLock(String key) {
            this.key = key;
        }

        @Override
        public boolean tryLock() {
            if (!localLock.tryLock()) {
                return false;
            }
            boolean acquired = false;
            try {
                // a reentrant acquisition renews the lease, and fails if the lease was lost meanwhile
                acquired = acquireRow(key, leaseSeconds);
                return acquired;
            } finally {
                if (!acquired) {
                    localLock.unlock();
                }
            }
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            long deadline = System.nanoTime() + unit.toNanos(time);
            while (!tryLock()) {
                if (System.nanoTime() - deadline >= 0) {
                    return false;
                }
                TimeUnit.MILLISECONDS.sleep(Math.min(POLL_MILLIS,
                        Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()))));
            }
            return true;
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            while (!tryLock()) {
                TimeUnit.MILLISECONDS.sleep(POLL_MILLIS);
            }
        }

        @Override
        public void lock() {
            boolean interrupted = false;
            while (!tryLock()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(POLL_MILLIS);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void unlock() {
            if (!localLock.isHeldByCurrentThread()) {
                throw new IllegalMonitorStateException("lock " + key + " is not held by the current thread");
            }
            try {
                if (localLock.getHoldCount() == 1 && jdbcTemplate.update(DELETE_SQL, key, owner) == 0) {
                    log.warn("lock {} had already expired and been taken over when released", key);
                }
            } finally {
                localLock.unlock();
            }
        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException("distributed locks have no conditions");
        }

        @Override
        public String toString() {
            return "DistributedLock[" + key + "]";
        }
    }
}
