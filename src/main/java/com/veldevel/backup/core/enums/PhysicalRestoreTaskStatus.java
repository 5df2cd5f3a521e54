package com.veldevel.backup.core.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * State of a physical restore job as shown to users. The value and description are what the
 * service reports; the value list holds the statuses the cluster's restore views use for the
 * state (the display values the cluster shows).
 */
public enum PhysicalRestoreTaskStatus {
    PHYSICAL_RESTORING("RESTORING", "restoring",
            Arrays.asList("CREATE_TENANT", "RESTORE_PRE", "RESTORE_TENANT", "RESTORE_SYS_REPLICA",
                    "UPGRADE_PRE", "UPGRADE_POST", "MODIFY_SCHEMA", "CREATE_USER_PARTITIONS",
                    "RESTORE_USER_REPLICA", "REBUILD_INDEX", "POST_CHECK", "PHYSICAL_RESTORE_START",
                    "RESTORE_PRE_CHECK", "RESTORE_UPGRADE", "RESTORE_USER_LS", "RESTORE_WAIT_LS",
                    "WAIT_RESTORE_TO_CONSISTENT_SCN", "WAIT_TENANT_RESTORE_FINISH",
                    "RESTORE_SYS", "RESTORE_START", "RESTORING", "DOING")),
    PHYSICAL_RESTORE_SUCCESS("SUCCESS", "restore succeeded",
            Arrays.asList("RESTORE_SUCCESS", "SUCCESS")),
    PHYSICAL_RESTORE_FAIL("FAIL", "restore failed",
            Arrays.asList("RESTORE_FAIL", "FAIL", "FAILED")),
    PHYSICAL_RESTORE_UNKNOWN("UNKNOWN", "unknown restore status", Collections.emptyList());

    @Getter
    private final String value;

    @Getter
    private final String desc;

    private final List<String> valueList;

    PhysicalRestoreTaskStatus(String value, String desc, List<String> valueList) {
        this.value = value;
        this.desc = desc;
        this.valueList = valueList;
    }

    public boolean isFinished() {
        return this == PHYSICAL_RESTORE_SUCCESS || this == PHYSICAL_RESTORE_FAIL;
    }

    public boolean isFailed() {
        return this == PHYSICAL_RESTORE_FAIL;
    }

    /**
     * Case-insensitive match on the value this enum reports. An unknown or null value gives
     * PHYSICAL_RESTORE_UNKNOWN.
     */
    public static PhysicalRestoreTaskStatus fromValue(String value) {
        for (PhysicalRestoreTaskStatus status : values()) {
            if (StringUtils.equalsIgnoreCase(status.value, value)) {
                return status;
            }
        }
        return PHYSICAL_RESTORE_UNKNOWN;
    }

    /**
     * The given status value followed by every cluster status of that state, to match restores
     * by either. An unknown value gives just itself.
     */
    public static List<String> getValueList(String value) {
        List<String> result = new ArrayList<>();
        result.add(value);
        PhysicalRestoreTaskStatus status = fromValue(value);
        if (StringUtils.equalsIgnoreCase(status.value, value)) {
            status.valueList.stream().filter(v -> !result.contains(v)).forEach(result::add);
        }
        return result;
    }

    /**
     * Maps a status as the cluster's restore views show it. An unknown or null status gives
     * PHYSICAL_RESTORE_UNKNOWN.
     */
    public static PhysicalRestoreTaskStatus fromDisplayValue(String displayValue) {
        for (PhysicalRestoreTaskStatus status : values()) {
            if (status.valueList.stream().anyMatch(v -> StringUtils.equalsIgnoreCase(v, displayValue))) {
                return status;
            }
        }
        return PHYSICAL_RESTORE_UNKNOWN;
    }
}
