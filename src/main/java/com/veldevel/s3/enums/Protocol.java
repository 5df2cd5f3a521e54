package com.veldevel.s3.enums;

/**
 * The scheme an object storage client speaks to its endpoint.
 */
public enum Protocol {
    HTTP,
    HTTPS
}
