/*
 * Declares a single accessor returning a list of version-range strings.
 */
package com.veldevel.ocp.backup.internal.helper.version;

import java.util.List;

public interface EnhanceVersionAware {

    List<String> getVersions();
}
