/*
 * Tells a fresh install apart from an install that upgrades an existing one.
 */
package com.veldevel.ocp.backup.internal.enums;

public enum InstallMode {
    NEW_INSTALL,
    UPGRADE_INSTALL
}
