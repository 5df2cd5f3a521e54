package com.veldevel.ocp.executor.internal.util;

import java.util.regex.Pattern;

/**
 * Hides the credentials that a storage destination carries in its query parameters (such as
 * "oss://bucket/dir?host=h&access_id=I&access_key=K") before the text is logged.
 */
public final class LogMaskUtils {

    private static final String MASK = "******";
    private static final Pattern CREDENTIAL_PATTERN =
            Pattern.compile("((?:access_id|access_key)=)[^&\\s]*", Pattern.CASE_INSENSITIVE);

    private LogMaskUtils() {}

    /**
     * The text with the value of every access_id and access_key parameter replaced by a mask; null
     * stays null.
     */
    public static String mask(String text) {
        if (text == null) {
            return null;
        }
        return CREDENTIAL_PATTERN.matcher(text).replaceAll("$1" + MASK);
    }
}
