package com.veldevel.ocp.core.task.common;

import lombok.Getter;

/**
 * Well-known context keys. TASK_INSTANCE_ID and LATEST_EXECUTION_START_TIME are written by the engine
 * before each step execution, so a step can tell which run of which instance it is.
 */
@Getter
public enum ContextKey {
    CLUSTER_ID("clusterId"),
    OB_CLUSTER_ID("obClusterId"),
    OB_VERSION("obVersion"),
    OB_TENANT_ID("obTenantId"),
    TENANT_ID("tenantId"),
    TENANT_NAME("tenantName"),
    HOST_ID("hostId"),
    RESOURCE_POOL_LIST_JSON("resourcePoolListJson"),
    TASK_INSTANCE_ID("taskInstanceId"),
    LATEST_EXECUTION_START_TIME("latestExecutionStartTime");

    private final String value;

    ContextKey(String value) {
        this.value = value;
    }
}
