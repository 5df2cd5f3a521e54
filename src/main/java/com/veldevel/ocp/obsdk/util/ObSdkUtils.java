package com.veldevel.ocp.obsdk.util;

import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;

/**
 * Helpers shared by the cluster SDK: comparison of cluster versions and checks of the names that
 * commands carry in their text.
 */
public final class ObSdkUtils {

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");

    private ObSdkUtils() {}

    /**
     * Whether version is lower than target, compared as cluster versions (see {@link ObVersion}).
     */
    public static boolean versionBefore(String version, String target) {
        return compare(version, target) < 0;
    }

    /**
     * Whether version is target or higher.
     */
    public static boolean versionAfter(String version, String target) {
        return compare(version, target) >= 0;
    }

    /**
     * Whether version lies in [low, high): low included, high excluded.
     */
    public static boolean versionBetween(String version, String low, String high) {
        return versionAfter(version, low) && versionBefore(version, high);
    }

    /**
     * Returns the name when it is a plain identifier (letters, digits, '_' and '$', not starting with a
     * digit), so that it may be written into a command that cannot take it as a parameter.
     *
     * @throws IllegalArgumentException for any other name
     */
    public static String checkIdentifier(String name) {
        Validate.isTrue(name != null && IDENTIFIER.matcher(name).matches(), "invalid name: %s", name);
        return name;
    }

    private static int compare(String version, String target) {
        return new ObVersion(version).compareTo(new ObVersion(target));
    }
}
