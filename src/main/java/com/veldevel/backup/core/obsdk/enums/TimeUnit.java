package com.veldevel.backup.core.obsdk.enums;

import lombok.Getter;

/**
 * Unit of a duration given to the cluster, with the suffix the cluster writes after the number
 * (as in "7d").
 */
public enum TimeUnit {
    DAY("d");

    @Getter
    private final String value;

    TimeUnit(String value) {
        this.value = value;
    }
}
