/*
 * The two bounds of one version range; either side may be null, which EnhanceVersionUtils treats
 * as unbounded.
 */
package com.veldevel.ocp.backup.internal.helper.version;

import lombok.Data;

@Data
public class EnhanceVersionPair {
    private EnhanceVersion left;
    private EnhanceVersion right;

    public EnhanceVersionPair(EnhanceVersion left, EnhanceVersion right) {
        this.left = left;
        this.right = right;
    }
}
