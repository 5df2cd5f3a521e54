/*
 * One version bound: a version string and whether the bound itself counts as inside the scope.
 */
package com.veldevel.ocp.backup.internal.configuration.model;

import com.veldevel.ocp.common.version.Version;

import lombok.Data;

@Data
public class VersionMeta implements Comparable<VersionMeta> {
    private String version;
    private boolean included;
    
    public VersionMeta() {}
    
    public VersionMeta(String version) {
        this.version = version;
    }

    @Override
    public int compareTo(VersionMeta o) {
        // Orders by the version string only; the included flag plays no part in the comparison.
        return Version.compareShortVersion(version, o.getVersion());
    }
}
