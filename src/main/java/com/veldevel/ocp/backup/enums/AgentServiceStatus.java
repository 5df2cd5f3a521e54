package com.veldevel.ocp.backup.enums;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * State of a backup agent service as a whole, stored in the service row.
 */
public enum AgentServiceStatus {
    INSTALLING("INSTALLING"),
    RUNNING("RUNNING"),
    ABNORMAL("ABNORMAL"),
    UPGRADING("UPGRADING"),
    UPDATING_CONFIG("UPDATING_CONFIG"),
    ;

    @Getter
    private final String value;

    AgentServiceStatus(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive match on the value. Returns null when nothing matches.
     */
    public static AgentServiceStatus fromValue(String value) {
        for (AgentServiceStatus status : AgentServiceStatus.values()) {
            if (StringUtils.equalsIgnoreCase(status.getValue(), value)) {
                return status;
            }
        }
        return null;
    }
}
