package com.veldevel.ocp.common.version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * A dotted version such as "4.2.1.0". Only its leading numeric part counts (the short version), so
 * "4.2.1.0-100000012023" equals "4.2.1.0"; missing trailing parts count as 0, so "4.2" equals "4.2.0.0".
 */
public class Version implements Comparable<Version> {

    private final String version;
    private final List<Long> parts;

    public Version(String version) {
        Validate.notBlank(version, "version must not be blank");
        this.version = version.trim();
        this.parts = parse(this.version);
    }

    /**
     * Compares two version strings by their short versions: negative, zero or positive as the first
     * is lower, equal or higher.
     */
    public static int compareShortVersion(String version1, String version2) {
        return new Version(version1).compareTo(new Version(version2));
    }

    @Override
    public int compareTo(Version other) {
        int size = Math.max(parts.size(), other.parts.size());
        for (int i = 0; i < size; i++) {
            long left = i < parts.size() ? parts.get(i) : 0L;
            long right = i < other.parts.size() ? other.parts.get(i) : 0L;
            if (left != right) {
                return Long.compare(left, right);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return version;
    }

    private static List<Long> parse(String version) {
        int end = 0;
        while (end < version.length()
                && (Character.isDigit(version.charAt(end)) || version.charAt(end) == '.')) {
            end++;
        }
        String shortVersion = version.substring(0, end);
        Validate.isTrue(!shortVersion.isEmpty() && Character.isDigit(shortVersion.charAt(0)),
                "invalid version: %s", version);
        List<Long> parsed = new ArrayList<>();
        for (String part : shortVersion.split("\\.")) {
            if (!part.isEmpty()) {
                parsed.add(Long.parseLong(part));
            }
        }
        return Collections.unmodifiableList(parsed);
    }
}
