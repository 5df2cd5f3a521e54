package com.veldevel.ocp.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Helpers on lists.
 */
public final class ListUtils {

    private ListUtils() {}

    /**
     * A new list with the first element of each key, in the original order; a null list gives an empty
     * list.
     */
    public static <T, K> List<T> removeDuplicate(List<T> list, Function<? super T, K> keyExtractor) {
        List<T> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        Set<K> seen = new HashSet<>();
        for (T item : list) {
            if (seen.add(keyExtractor.apply(item))) {
                result.add(item);
            }
        }
        return result;
    }
}
