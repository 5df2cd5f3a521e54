package com.veldevel.ocp.obsdk.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Helpers shared by the cluster SDK: comparison of cluster versions and checks of the names that
 * commands carry in their text.
 */
public final class ObSdkUtils {

    private static final Pattern NON_DIGITS = Pattern.compile("\\D+");

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");

    private ObSdkUtils() {}

    /**
     * Whether version is lower than target. Versions are compared part by part on every run of digits,
     * so a build suffix counts too: "3.2.3.2-105000062022090916" is after "3.2.3.2", and "4.2" equals
     * "4.2.0.0".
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
        List<BigInteger> left = parse(version);
        List<BigInteger> right = parse(target);
        int size = Math.max(left.size(), right.size());
        for (int i = 0; i < size; i++) {
            BigInteger l = i < left.size() ? left.get(i) : BigInteger.ZERO;
            BigInteger r = i < right.size() ? right.get(i) : BigInteger.ZERO;
            int result = l.compareTo(r);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static List<BigInteger> parse(String version) {
        Validate.notBlank(version, "version must not be blank");
        List<BigInteger> parts = new ArrayList<>();
        for (String part : NON_DIGITS.split(version.trim())) {
            if (StringUtils.isNotEmpty(part)) {
                parts.add(new BigInteger(part));
            }
        }
        Validate.isTrue(!parts.isEmpty(), "invalid version: %s", version);
        return parts;
    }
}
