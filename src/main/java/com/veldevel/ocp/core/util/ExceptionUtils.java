package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCode;

/**
 * Checks that throw the platform's exceptions with an error code when a condition does not hold.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {}

    /**
     * Throws {@link UnexpectedException} with the code and arguments unless the condition holds.
     */
    public static void require(boolean condition, ErrorCode errorCode, Object... args) {
        if (!condition) {
            throw new UnexpectedException(errorCode, args);
        }
    }

    /**
     * Throws {@link BadRequestException} with the code and arguments unless the arguments are valid.
     */
    public static void illegalArgs(boolean valid, ErrorCode errorCode, Object... args) {
        if (!valid) {
            throw new BadRequestException(errorCode, args);
        }
    }

    /**
     * Throws {@link UnexpectedException} with the code and arguments unless the state is as expected.
     */
    public static void unExpected(boolean expected, ErrorCode errorCode, Object... args) {
        if (!expected) {
            throw new UnexpectedException(errorCode, args);
        }
    }

    /**
     * The stack trace of the throwable and of its causes, as printed.
     */
    public static String getFullStackTrace(Throwable throwable) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(throwable);
    }
}
