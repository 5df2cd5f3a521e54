/*
 * A value naming one cache entry by cache name and key values. Lombok equals and hashCode compare
 * both fields, so two keys built from equal arguments are equal.
 */
package com.veldevel.ocp.core.cache.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang3.Validate;

/**
 * Names an entry of a cache: the cache's name and the key within it, e.g. ("cluster.log-backup-task", 12).
 */
@Getter
@EqualsAndHashCode
public final class CacheKey {
    private final String name;
    private final List<Object> keys;

    private CacheKey(String name, List<Object> keys) {
        this.name = name;
        this.keys = keys;
    }

    public static CacheKey of(String name, Object... keys) {
        Validate.notBlank(name, "name must not be blank");
        // A null varargs array gives an empty list. Otherwise the keys are copied, so later writes
        // to the caller's array do not change the key.
        return new CacheKey(name, keys == null ? List.of()
                : Collections.unmodifiableList(new ArrayList<>(Arrays.asList(keys))));
    }

    @Override
    public String toString() {
        // For example, of("cluster.log-backup-task", 12) prints "cluster.log-backup-task[12]".
        return name + keys;
    }
}
