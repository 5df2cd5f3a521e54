/*
 * Parses a collect-state string into a constant. Only the exact string "final" gives FINAL, and
 * null or any other text falls back to NULL.
 */
package com.veldevel.ocp.backup.internal.enums;

import java.util.Objects;

import lombok.Getter;

public enum BackupFileCollectState {
    FINAL("final"),
    NULL(null);

    @Getter
    private final String value;

    BackupFileCollectState(String value) {
        this.value = value;
    }

    public static BackupFileCollectState fromValue(String value) {
        for (BackupFileCollectState state : BackupFileCollectState.values()) {
            if (Objects.equals(state.value, value)) {
                return state;
            }
        }
        return NULL;
    }

    /**
     * The match is case-sensitive, so "FINAL" does not count as final.
     */
    public static boolean isFinal(String value) {
        return fromValue(value) == FINAL;
    }

}
