package com.veldevel.ocp.core.constant.credential;

/**
 * The kind of resource a credential gives access to.
 */
public enum AccessTargetType {
    OB;
}
