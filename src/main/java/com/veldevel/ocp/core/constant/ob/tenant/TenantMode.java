package com.veldevel.ocp.core.constant.ob.tenant;

import lombok.Getter;

/**
 * The compatibility mode of a tenant, with the name of its built-in super user.
 */
@Getter
public enum TenantMode {
    MYSQL("root"),
    ORACLE("SYS");

    private final String superUser;

    TenantMode(String superUser) {
        this.superUser = superUser;
    }
}
