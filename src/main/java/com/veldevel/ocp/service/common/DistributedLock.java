package com.veldevel.ocp.service.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the annotated method (typically a scheduled one) on one instance of the program at a time: an
 * instance runs it only when it can take the lock of the name, and skips the call otherwise. The lock is
 * held for at most lockAtMostFor seconds and, once the method returns, kept until lockAtLeastFor seconds
 * after it started, so that other instances do not run it again right away.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DistributedLock {

    String name();

    /**
     * Seconds after which the lock lapses even if the holder has not released it.
     */
    int lockAtMostFor();

    /**
     * Seconds from the start the lock is held at least.
     */
    int lockAtLeastFor() default 0;
}
