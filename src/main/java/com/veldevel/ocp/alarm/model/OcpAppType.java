package com.veldevel.ocp.alarm.model;

/**
 * The application an alarm belongs to.
 */
public enum OcpAppType {
    OCP,
}
