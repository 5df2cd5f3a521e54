package com.veldevel.backup.core.enums;

import lombok.Getter;

/**
 * Level of the cluster's topology a backup range is given at: zone, IDC or region. The value is
 * the key the level goes by in a backup destination's attributes, as in "idc=hz1".
 */
public enum NodeType {
    ZONE("zone"),
    IDC("idc"),
    REGION("region");

    @Getter
    private final String value;

    NodeType(String value) {
        this.value = value;
    }
}
