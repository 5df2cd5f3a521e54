package com.veldevel.ocp.executor.model.backup;

import lombok.Getter;

/**
 * How deep a listing of physical backup files goes: the whole tree below the path, or only its
 * direct entries.
 */
public enum ListPhysicalFileMode {
    ALL("all"),
    ONLY_DIRECT("only_direct"),
    ;

    @Getter
    private final String value;

    ListPhysicalFileMode(String value) {
        this.value = value;
    }
}
