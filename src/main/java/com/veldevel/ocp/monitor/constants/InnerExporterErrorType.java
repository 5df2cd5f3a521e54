package com.veldevel.ocp.monitor.constants;

import lombok.Getter;

/**
 * Errors an inner exporter reports as metric values; the code is the value of the error line.
 */
public enum InnerExporterErrorType {
    STORAGE_CAPACITY_RETRY_TIMES_EXCEEDED(1),
    STORAGE_CAPACITY_TIMEOUT_OR_INTERRUPTED(2),
    ;

    @Getter
    private final int code;

    InnerExporterErrorType(int code) {
        this.code = code;
    }
}
