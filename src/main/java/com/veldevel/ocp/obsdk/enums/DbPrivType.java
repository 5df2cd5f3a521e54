package com.veldevel.ocp.obsdk.enums;

/**
 * A privilege on a database that may be granted to a user.
 */
public enum DbPrivType {
    SELECT;
}
