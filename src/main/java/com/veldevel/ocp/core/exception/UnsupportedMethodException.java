package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

/**
 * Thrown when a method is called with an input it does not support.
 */
public class UnsupportedMethodException extends OcpException {

    public UnsupportedMethodException() {
        super(ErrorCodes.COMMON_UNSUPPORTED_METHOD);
    }
}
