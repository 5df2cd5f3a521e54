package com.veldevel.ocp.core.distributed.lock;

import org.apache.commons.lang3.Validate;

/**
 * Builds the keys of distributed locks.
 */
public final class LockKeys {

    private LockKeys() {}

    /**
     * The key of a lock shared by every instance of the program, e.g. "global:com.example.Job".
     */
    public static String globalKey(String name) {
        Validate.notBlank(name, "name must not be blank");
        return "global:" + name;
    }
}
