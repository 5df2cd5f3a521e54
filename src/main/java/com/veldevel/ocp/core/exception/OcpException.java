package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.I18nService;

import lombok.Getter;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The base of the platform's exceptions: an error code and the arguments of its message. The message is
 * resolved from the error messages bundle for the current locale when asked for.
 */
@Getter
public class OcpException extends RuntimeException {

    private final ErrorCode errorCode;
    private final Object[] args;

    public OcpException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public OcpException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause);
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    @Override
    public String getMessage() {
        return I18nService.format(errorCode, args, LocaleContextHolder.getLocale());
    }
}
