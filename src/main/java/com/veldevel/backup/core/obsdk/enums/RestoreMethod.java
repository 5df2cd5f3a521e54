package com.veldevel.backup.core.obsdk.enums;

/**
 * How a tenant is restored: full copies all data before the tenant opens; quick opens the tenant
 * first and reads the data from the backup as needed.
 */
public enum RestoreMethod {
    full,
    quick
}
