package com.veldevel.ocp.selfcure.common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The shared Gson instance (thread-safe), which leaves HTML characters in strings as they are.
 */
public final class JsonUtil {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private JsonUtil() {}

    public static Gson gson() {
        return GSON;
    }
}
