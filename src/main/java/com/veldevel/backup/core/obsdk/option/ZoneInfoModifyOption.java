package com.veldevel.backup.core.obsdk.option;

import com.veldevel.backup.core.enums.NodeType;

import lombok.Data;

/**
 * Sets the IDC or region of one zone of the cluster.
 */
@Data
public class ZoneInfoModifyOption {

    /**
     * IDC or REGION.
     */
    private NodeType dimension;

    private String zone;

    private String value;
}
