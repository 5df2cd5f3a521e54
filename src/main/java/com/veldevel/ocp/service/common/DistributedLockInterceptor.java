/*
 * Wraps each annotated method call in a lock on a metadb row. invoke resolves the annotation, and
 * acquire first tries to take over an expired row and otherwise inserts one. The method runs only
 * when the lock is taken, and release afterwards either shortens the row's expiry or deletes the
 * row. A fresh owner id per call ties the release to the row this call took.
 */
package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.distributed.lock.LockKeys;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.Validate;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Applies {@link DistributedLock} with a row of the metadb table distributed_lock (key, owner, expiry by
 * the database clock): the lock is taken by inserting the row or taking over an expired one, and
 * released by deleting the row, or by shortening its expiry to lockAtLeastFor after the start.
 */
@Slf4j
public class DistributedLockInterceptor implements MethodInterceptor {

    /**
     * Matches only a row whose expiry has passed, so a live lock is never taken over. Expiry is
     * computed from the database clock, so instances with skewed clocks still agree.
     */
    private static final String TAKE_OVER_SQL = "UPDATE distributed_lock SET owner = ?, "
            + "expire_at = DATE_ADD(NOW(3), INTERVAL ? SECOND) WHERE lock_key = ? AND expire_at < NOW(3)";
    private static final String INSERT_SQL = "INSERT INTO distributed_lock (lock_key, owner, expire_at) "
            + "VALUES (?, ?, DATE_ADD(NOW(3), INTERVAL ? SECOND))";
    private static final String KEEP_SQL = "UPDATE distributed_lock "
            + "SET expire_at = DATE_ADD(NOW(3), INTERVAL ? MICROSECOND) WHERE lock_key = ? AND owner = ?";
    private static final String DELETE_SQL = "DELETE FROM distributed_lock WHERE lock_key = ? AND owner = ?";

    private final ObjectProvider<JdbcTemplate> jdbcTemplateProvider;

    public DistributedLockInterceptor(ObjectProvider<JdbcTemplate> jdbcTemplateProvider) {
        this.jdbcTemplateProvider = jdbcTemplateProvider;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        // Looks up the annotation on the target class's implementation, not only on the interface
        // method that was called.
        if (invocation.getThis() != null) {
            method = AopUtils.getMostSpecificMethod(method, invocation.getThis().getClass());
        }
        DistributedLock annotation = AnnotatedElementUtils.findMergedAnnotation(method, DistributedLock.class);
        // When no annotation is found on the resolved method, the call runs without a lock.
        if (annotation == null) {
            return invocation.proceed();
        }
        Validate.isTrue(annotation.lockAtMostFor() > 0, "lockAtMostFor must be positive");
        String key = LockKeys.globalKey(annotation.name());
        // The owner id is random per call, so two calls on one instance are distinct owners and
        // release touches only this call's row.
        String owner = UUID.randomUUID().toString();
        if (!acquire(key, owner, annotation.lockAtMostFor())) {
            log.info("lock {} is held elsewhere, skip {}", key, method.getName());
            // A skipped call returns null without running the method.
            return null;
        }
        long start = System.nanoTime();
        try {
            return invocation.proceed();
        } finally {
            // Example: lockAtLeastFor 60 and a 20-second run leave 40,000,000 microseconds, so the
            // row expires 40 seconds later. A 70-second run gives a negative value, and the row is
            // deleted.
            long remainingMicros = TimeUnit.SECONDS.toMicros(annotation.lockAtLeastFor())
                    - TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start);
            release(key, owner, remainingMicros);
        }
    }

    private boolean acquire(String key, String owner, int lockAtMostFor) {
        JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getObject();
        if (jdbcTemplate.update(TAKE_OVER_SQL, owner, lockAtMostFor, key) > 0) {
            return true;
        }
        // No expired row was taken. An integrity violation on insert is read as the key being held
        // by another instance, which counts as not acquired.
        try {
            return jdbcTemplate.update(INSERT_SQL, key, owner, lockAtMostFor) > 0;
        } catch (DataIntegrityViolationException e) {
            return false;
        }
    }

    private void release(String key, String owner, long remainingMicros) {
        // Release errors are logged, not thrown, so they neither hide the method's own exception
        // nor replace its result; the row then lapses at its expiry.
        try {
            JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getObject();
            if (remainingMicros > 0) {
                jdbcTemplate.update(KEEP_SQL, remainingMicros, key, owner);
            } else {
                jdbcTemplate.update(DELETE_SQL, key, owner);
            }
        } catch (RuntimeException e) {
            log.warn("release lock {} failed, it lapses at its expiry: {}", key, e.getMessage());
        }
    }
}
