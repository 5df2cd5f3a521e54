package com.veldevel.ocp.backup.enums;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Kind of logical backup agent on a host. The value equals the constant name, because config rows
 * are looked up by type with either of them.
 */
public enum AgentType {
    BACKUP("BACKUP"),
    RESTORE("RESTORE"),
    BACKUP_RESTORE("BACKUP_RESTORE"),
    ;

    @Getter
    private final String value;

    AgentType(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive match on the value. Returns null when nothing matches.
     */
    public static AgentType fromValue(String value) {
        for (AgentType type : AgentType.values()) {
            if (StringUtils.equalsIgnoreCase(type.getValue(), value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The host service that an agent of this type runs as on its hosts.
     */
    public HostServiceType transferToHostServiceType() {
        switch (this) {
            case BACKUP:
                return HostServiceType.BACKUP_AGENT;
            case RESTORE:
                return HostServiceType.RESTORE_AGENT;
            default:
                return HostServiceType.BACKUP_RESTORE_AGENT;
        }
    }

    /**
     * Constant names in declaration order, offered as config type options.
     */
    public static List<String> getEnumNames() {
        List<String> names = new ArrayList<>();
        for (AgentType type : AgentType.values()) {
            names.add(type.name());
        }
        return names;
    }
}
