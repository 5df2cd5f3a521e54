package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

/**
 * A request whose arguments are invalid, named by its error code.
 */
public class BadRequestException extends OcpException {

    public BadRequestException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
