package com.veldevel.backup.core.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * State of a log backup (log archive) task. The physical value is the status the cluster's log
 * archive views show; the physical value list holds every cluster status that falls under the
 * state. The logical value is the status the logical backup agents record.
 */
@Getter
public enum LogBackupTaskStatus {
    BEGINNING("BEGINNING", Arrays.asList("PREPARE", "BEGINNING"), "beginning"),
    RUNNING("DOING", Collections.singletonList("DOING"), "running"),
    STOPPING("STOPPING", Collections.singletonList("STOPPING"), "stopping"),
    STOPPED("STOP", Collections.singletonList("STOP"), "stopped"),
    INTERRUPTED("INTERRUPTED", Collections.singletonList("INTERRUPTED"), "interrupted"),
    SUSPENDING("SUSPENDING", Collections.singletonList("SUSPENDING"), "suspending"),
    SUSPEND("SUSPEND", Collections.singletonList("SUSPEND"), "suspend");

    private final String physicalValue;

    private final List<String> physicalValueList;

    private final String logicalValue;

    LogBackupTaskStatus(String physicalValue, List<String> physicalValueList, String logicalValue) {
        this.physicalValue = physicalValue;
        this.physicalValueList = physicalValueList;
        this.logicalValue = logicalValue;
    }

    public boolean isBeginning() {
        return this == BEGINNING;
    }

    public boolean isRunning() {
        return this == RUNNING;
    }

    public boolean isStopped() {
        return this == STOPPED;
    }

    public boolean isSuspend() {
        return this == SUSPEND;
    }

    /**
     * Case-insensitive match on the constant name, any physical value or the logical value, so a
     * cluster status ("DOING"), a stored name ("RUNNING") and an agent status all resolve.
     * Returns null for null or an unknown status.
     */
    public static LogBackupTaskStatus fromValue(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        for (LogBackupTaskStatus status : values()) {
            if (StringUtils.equalsIgnoreCase(status.name(), value)
                    || StringUtils.equalsIgnoreCase(status.logicalValue, value)
                    || status.physicalValueList.stream().anyMatch(v -> StringUtils.equalsIgnoreCase(v, value))) {
                return status;
            }
        }
        return null;
    }

    public static boolean isRunning(String value) {
        return fromValue(value) == RUNNING;
    }

    public static boolean isStopped(String value) {
        return fromValue(value) == STOPPED;
    }

    /**
     * True for every status other than STOPPED, an unknown or null status included.
     */
    public static boolean isNotStopped(String value) {
        return !isStopped(value);
    }
}
