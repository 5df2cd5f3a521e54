package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.Context;

/**
 * One step of a task template. The engine calls run with the instance's context and hands the context
 * it returns to the next step; an exception fails the instance. When a failed instance is retried, the
 * failed step gets retry instead of run.
 */
public interface Subtask {

    String getName();

    /**
     * Seconds this step may take; steps bound their own waits with getTimeout.
     */
    int getDefaultTimeout();

    Context run(Context context);

    /**
     * Runs a failed step again; by default the same as run.
     */
    default Context retry(Context context) {
        return run(context);
    }

    Context rollback(Context context);

    void cancel();

    default int getTimeout() {
        return getDefaultTimeout();
    }
}
