/*
 * Names a config and the values it must hold; entries sharing a group are alternatives.
 */
package com.veldevel.ocp.backup.internal.helper.config;

import java.util.List;

import lombok.Data;

@Data
public class AdvancedConfigDependency {

    private String name;
    private List<String> values;
    private int group;

    /**
     * e.g. name mode with values [a, b] gives mode=a,b.
     */
    public String toConfigInfoString() {
        return String.format("%s=%s", this.name, String.join(",", this.values));
    }
}
