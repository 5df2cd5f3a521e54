package com.veldevel.ocp.core.version.ob;

import com.veldevel.ocp.common.version.Version;

/**
 * The version of a database cluster, such as "4.2.1.0" or "3.2.3.3-105000092022041122"; compared by its
 * dotted numeric part.
 */
public class ObVersion extends Version {

    public ObVersion(String version) {
        super(version);
    }
}
