package com.veldevel.ocp.core.i18n;

/**
 * An error of the platform: a stable code, and the key of its message in the
 * {@code i18n/ErrorMessages} resource bundle.
 */
public interface ErrorCode {

    /**
     * The code that marks no particular error; its message is its first argument as given.
     */
    ErrorCode SUCCESS = ErrorCodes.SUCCESS;

    /**
     * The stable code of this error, as stored with failed task records.
     */
    String getCode();

    /**
     * The key of this error's message in the resource bundle.
     */
    String getKey();
}
