package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

/**
 * Thrown by an operation that this implementation does not provide.
 */
public class NotImplementedException extends OcpException {

    public NotImplementedException() {
        super(ErrorCodes.COMMON_NOT_IMPLEMENTED);
    }
}
