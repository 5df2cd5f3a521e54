package com.veldevel.ocp.common.util;

/**
 * The platform's string helpers: every helper of commons-lang3's StringUtils, and the ones below.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * The part of the text from start up to the first endMarker found at or after start, or to the end
     * when there is none; e.g. ("root@meta#obcluster", 5, "#") gives "meta". Null gives null.
     */
    public static String substring(String str, int start, String endMarker) {
        if (str == null) {
            return null;
        }
        int from = Math.max(0, Math.min(start, str.length()));
        int end = endMarker == null ? -1 : str.indexOf(endMarker, from);
        return str.substring(from, end < 0 ? str.length() : end);
    }
}
