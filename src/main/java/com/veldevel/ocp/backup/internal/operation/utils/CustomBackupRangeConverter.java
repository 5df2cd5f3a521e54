/*
 * Static helpers that map a custom backup node type to a backup NodeType and build the zone-modify
 * option for one zone, whose value is the zone's IDC name for the IDC dimension and its region
 * name for any other dimension.
 */
package com.veldevel.ocp.backup.internal.operation.utils;

import com.veldevel.backup.core.enums.NodeType;
import com.veldevel.backup.core.obsdk.option.ZoneInfoModifyOption;
import com.veldevel.ocp.backup.enums.CustomBackupNodeType;
import com.veldevel.ocp.obops.common.model.Zone;

public class CustomBackupRangeConverter {

    /**
     * ZONE, IDC and REGION map one to one; any other constant yields null, which callers must
     * handle.
     */
    public static NodeType convertToNodeType(CustomBackupNodeType nodeType) {
        switch (nodeType) {
            case ZONE:
                return NodeType.ZONE;
            case IDC:
                return NodeType.IDC;
            case REGION:
                return NodeType.REGION;
            default:
                return null;
        }
    }

    public static ZoneInfoModifyOption convertToZoneInfoModifyOption(Zone zone, NodeType dimension) {
        ZoneInfoModifyOption option = new ZoneInfoModifyOption();
        option.setDimension(dimension);
        option.setZone(zone.getName());
        option.setValue(getModifyZoneInfoValue(zone, dimension));
        return option;
    }

    private static String getModifyZoneInfoValue(Zone zone, NodeType dimension) {
        return NodeType.IDC.equals(dimension) ? zone.getIdcName() : zone.getRegionName();
    }

}
