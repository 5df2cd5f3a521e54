/*
 * Answers whether a map has entries, counting a null map as empty.
 */
package com.veldevel.ocp.common.util;

import java.util.Map;

/**
 * Null-safe checks on maps.
 */
public final class MapUtils {

    private MapUtils() {}

    public static boolean isEmpty(Map<?, ?> map) {
        // The null check comes first, so a null map never throws.
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
