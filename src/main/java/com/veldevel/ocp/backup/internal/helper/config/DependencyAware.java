/*
 * Lets validate apply dependency checks to any implementing object.
 */
package com.veldevel.ocp.backup.internal.helper.config;

import java.util.List;

public interface DependencyAware {
    List<AdvancedConfigDependency> getDependencies();
}
