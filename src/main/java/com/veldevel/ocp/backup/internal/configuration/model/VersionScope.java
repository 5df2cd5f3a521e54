/*
 * Lower and upper bounds that an OB version is matched against.
 */
package com.veldevel.ocp.backup.internal.configuration.model;

import lombok.Data;

@Data
public class VersionScope {
    private VersionMeta minVersion;
    private VersionMeta maxVersion;
}
