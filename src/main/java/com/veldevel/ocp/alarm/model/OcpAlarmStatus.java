package com.veldevel.ocp.alarm.model;

/**
 * ACTIVE while the alarm keeps being raised; RESOLVED once it has not been raised for a while.
 */
public enum OcpAlarmStatus {
    ACTIVE,
    RESOLVED,
}
