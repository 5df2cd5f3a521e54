package com.veldevel.ocp.backup.enums;

/**
 * Unit of a storage size figure.
 */
public enum ObStorageVolumeUnit {
    B,
}
