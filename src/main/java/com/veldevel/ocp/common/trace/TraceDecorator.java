package com.veldevel.ocp.common.trace;

import java.util.Map;

import org.slf4j.MDC;

/**
 * Carries the calling thread's trace context (the logging MDC) into a task that runs on another thread.
 */
public class TraceDecorator {

    /**
     * Wraps the task so that it runs with the MDC captured now, restoring the running thread's own MDC
     * afterwards.
     */
    public Runnable decorate(Runnable runnable) {
        Map<String, String> captured = MDC.getCopyOfContextMap();
        return () -> {
            Map<String, String> previous = MDC.getCopyOfContextMap();
            setContext(captured);
            try {
                runnable.run();
            } finally {
                setContext(previous);
            }
        };
    }

    private static void setContext(Map<String, String> context) {
        if (context == null) {
            MDC.clear();
        } else {
            MDC.setContextMap(context);
        }
    }
}
