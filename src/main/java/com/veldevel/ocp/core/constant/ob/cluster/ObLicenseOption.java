package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * An option a cluster licence grants.
 */
public enum ObLicenseOption {
    MULTI_TENANT, UNLIMITED;
}
