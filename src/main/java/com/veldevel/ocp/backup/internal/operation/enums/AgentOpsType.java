/*
 * Maps agent operation kinds to lowercase string keys and back.
 */
package com.veldevel.ocp.backup.internal.operation.enums;

public enum AgentOpsType {
    START("start"), STOP("stop"), EXIST("exist"), RESTART("restart");

    private String value;

    AgentOpsType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive. Unknown input such as "Start", and also null, returns
     * null.
     */
    public static AgentOpsType fromValue(String value) {
        for (AgentOpsType opsType : AgentOpsType.values()) {
            if (opsType.getValue().equals(value)) {
                return opsType;
            }
        }
        return null;
    }
}
