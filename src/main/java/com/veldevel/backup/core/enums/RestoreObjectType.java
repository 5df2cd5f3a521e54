package com.veldevel.backup.core.enums;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * What a restore brings back: a whole tenant, some databases, or some tables.
 */
public enum RestoreObjectType {
    TENANT("TENANT"),
    DATABASE("DATABASE"),
    TABLE("TABLE");

    @Getter
    private final String value;

    RestoreObjectType(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive match on the value. Returns null for null or an unknown value.
     */
    public static RestoreObjectType fromValue(String value) {
        for (RestoreObjectType type : values()) {
            if (StringUtils.equalsIgnoreCase(type.value, value)) {
                return type;
            }
        }
        return null;
    }
}
