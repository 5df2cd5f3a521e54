package com.veldevel.backup.core.obsdk.option;

import com.veldevel.backup.core.enums.NodeType;

import java.util.List;

import lombok.Data;
import lombok.ToString;

/**
 * Changes an attribute of a backup destination a tenant uses: which zones, IDCs or regions the
 * backup may run on (the custom backup range).
 */
@Data
public class ExternalStorageDestAttributeModifyOption {

    @ToString.Exclude
    private String path;

    private NodeType attributeType;

    private List<String> attributeValues;
}
