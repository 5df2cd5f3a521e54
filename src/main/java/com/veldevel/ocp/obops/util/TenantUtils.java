package com.veldevel.ocp.obops.util;

import com.veldevel.ocp.backup.model.dto.request.RestoreTenantInfoParam.ZoneParam;
import com.veldevel.ocp.obops.tenant.param.CreateResourcePoolParam;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Builds what a new tenant needs from the zones requested for it: its resource pools and its locality.
 */
public final class TenantUtils {

    private static final String FULL_REPLICA = "F";
    private static final int DEFAULT_UNIT_COUNT = 1;

    private TenantUtils() {}

    /**
     * One pool per zone, named "{tenantName}_pool_{zone}" with any character other than letters, digits
     * and '_' replaced by '_', of the zone's unit specification and unit count (1 when unset).
     */
    public static List<CreateResourcePoolParam> buildCreateResourcePoolParam(String tenantName,
            List<ZoneParam> zones) {
        Validate.notBlank(tenantName, "tenantName must not be blank");
        Validate.notEmpty(zones, "zones must not be empty");
        return zones.stream().map(zone -> {
            Validate.notBlank(zone.getName(), "zone name must not be blank");
            return CreateResourcePoolParam.builder()
                    .name((tenantName + "_pool_" + zone.getName()).replaceAll("[^A-Za-z0-9_]", "_"))
                    .unitSpecName(zone.getUnitSpecName())
                    .unitCount(zone.getUnitCount() == null ? DEFAULT_UNIT_COUNT : zone.getUnitCount())
                    .zoneList(Collections.singletonList(zone.getName()))
                    .build();
        }).collect(Collectors.toList());
    }

    /**
     * The locality of the zones, e.g. "F@z1,R@z2": each zone's replica type (F for full when unset, R
     * for read-only) at the zone. Null when no zone is given.
     */
    public static String buildLocality(List<ZoneParam> zones) {
        if (CollectionUtils.isEmpty(zones)) {
            return null;
        }
        return zones.stream()
                .map(zone -> replicaType(zone.getReplicaType()) + "@" + zone.getName())
                .collect(Collectors.joining(","));
    }

    private static String replicaType(String replicaType) {
        if (StringUtils.isBlank(replicaType)) {
            return FULL_REPLICA;
        }
        String type = replicaType.trim().toUpperCase(Locale.ROOT);
        switch (type) {
            case "FULL":
                return FULL_REPLICA;
            case "READONLY":
                return "R";
            default:
                return type;
        }
    }
}
