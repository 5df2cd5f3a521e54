/*
 * One bound of a version range: the bound's parsed Version, whether the bound value itself is
 * accepted, and whether it is the lower (left) side.
 */
package com.veldevel.ocp.backup.internal.helper.version;

import com.veldevel.ocp.common.version.Version;

import lombok.Data;

@Data
public class EnhanceVersion {
    private Version version;
    private boolean include;
    private boolean left;

    public EnhanceVersion(String version, boolean include, boolean left) {
        this.version = new Version(version);
        this.include = include;
        this.left = left;
    }
}
