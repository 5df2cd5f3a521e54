package com.veldevel.ocp.core.util.rpm;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the parts of an RPM package name, "name-version-release.architecture.rpm" (e.g.
 * "agent-1.2.3-20240101.el7.x86_64.rpm"); the name and the ".rpm" suffix may be absent.
 */
public final class RpmParser {

    private static final String RPM_SUFFIX = ".rpm";

    private RpmParser() {}

    /**
     * The architecture, e.g. "x86_64" or "noarch"; null when the text carries none.
     */
    public static String getArchitecture(String rpm) {
        if (StringUtils.isBlank(rpm)) {
            return null;
        }
        String withoutSuffix = StringUtils.removeEndIgnoreCase(rpm.trim(), RPM_SUFFIX);
        int releaseStart = withoutSuffix.lastIndexOf('-');
        if (releaseStart < 0) {
            return null;
        }
        String releaseAndArchitecture = withoutSuffix.substring(releaseStart + 1);
        int architectureStart = releaseAndArchitecture.lastIndexOf('.');
        if (architectureStart <= 0 || architectureStart == releaseAndArchitecture.length() - 1) {
            return null;
        }
        return releaseAndArchitecture.substring(architectureStart + 1);
    }
}
