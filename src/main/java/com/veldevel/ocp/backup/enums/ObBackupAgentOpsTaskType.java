package com.veldevel.ocp.backup.enums;

/**
 * Operation on a backup agent service reported back to the caller.
 */
public enum ObBackupAgentOpsTaskType {
    UPDATE_AGENT_SERVICE_CONFIG,
    DELETE_AGENT_SERVICE,
}
