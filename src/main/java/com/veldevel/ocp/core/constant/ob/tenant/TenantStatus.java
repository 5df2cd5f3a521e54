package com.veldevel.ocp.core.constant.ob.tenant;

/**
 * The life-cycle status of a tenant.
 */
public enum TenantStatus {
    CREATING, NORMAL;
}
