package com.veldevel.ocp.alarm.model;

/**
 * The area of the platform an alarm is about.
 */
public enum OcpAlarmScope {
    BACKUP,
}
