package com.veldevel.ocp.backup.enums;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * State of a backup agent on one host of an agent service.
 */
public enum AgentStatus {
    ONLINE("ONLINE"),
    OFFLINE("OFFLINE"),
    DEPLOYING("DEPLOYING"),
    UPGRADING("UPGRADING"),
    UPDATING_CONFIG("UPDATING_CONFIG"),
    ;

    @Getter
    private final String value;

    AgentStatus(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive match on the value. Returns null when nothing matches.
     */
    public static AgentStatus fromValue(String value) {
        for (AgentStatus status : AgentStatus.values()) {
            if (StringUtils.equalsIgnoreCase(status.getValue(), value)) {
                return status;
            }
        }
        return null;
    }
}
