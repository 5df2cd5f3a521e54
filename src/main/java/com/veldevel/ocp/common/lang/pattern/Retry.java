package com.veldevel.ocp.common.lang.pattern;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.Validate;

/**
 * Polling helpers: call a supplier until its result satisfies a condition, sleeping a fixed number of
 * seconds between calls. An exception thrown by the supplier or the condition ends the polling and
 * propagates unchanged.
 */
public final class Retry {

    private Retry() {}

    /**
     * Polls until the condition holds and returns that result. When the timeout passes first, an
     * {@link IllegalStateException} is thrown.
     */
    public static <T> T executeUntilWithTimeout(Supplier<T> supplier, Predicate<? super T> condition,
            long intervalSeconds, Duration timeout) {
        Validate.notNull(timeout, "timeout must not be null");
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            T result = supplier.get();
            if (condition.test(result)) {
                return result;
            }
            if (System.nanoTime() - deadline >= 0) {
                throw new IllegalStateException(String.format("condition not met within %s seconds",
                        timeout.getSeconds()));
            }
            sleepSeconds(Math.min(intervalSeconds,
                    Math.max(0, TimeUnit.NANOSECONDS.toSeconds(deadline - System.nanoTime()) + 1)));
        }
    }

    /**
     * Calls the supplier at most maxTimes times and returns the first result that satisfies the
     * condition; when none does, throws the exception the given supplier makes.
     */
    public static <T> T executeUntilWithLimit(Supplier<T> supplier, Predicate<? super T> condition,
            long intervalSeconds, int maxTimes, Supplier<? extends RuntimeException> exceptionSupplier) {
        for (int i = 1; i <= maxTimes; i++) {
            T result = supplier.get();
            if (condition.test(result)) {
                return result;
            }
            if (i < maxTimes) {
                sleepSeconds(intervalSeconds);
            }
        }
        throw exceptionSupplier.get();
    }

    /**
     * Calls the supplier at most maxTimes times, stopping early when the condition holds, and returns
     * the last result either way (null when maxTimes is below one).
     */
    public static <T> T executeUntilWithLimitReturnLastResult(Supplier<T> supplier, Predicate<? super T> condition,
            long intervalSeconds, int maxTimes) {
        T result = null;
        for (int i = 1; i <= maxTimes; i++) {
            result = supplier.get();
            if (condition.test(result)) {
                return result;
            }
            if (i < maxTimes) {
                sleepSeconds(intervalSeconds);
            }
        }
        return result;
    }

    private static void sleepSeconds(long seconds) {
        if (seconds <= 0) {
            return;
        }
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting to retry", e);
        }
    }
}
