package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

/**
 * A request that could not be carried out: a failed check or a failed operation, named by its error code.
 */
public class UnexpectedException extends OcpException {

    public UnexpectedException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public UnexpectedException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
