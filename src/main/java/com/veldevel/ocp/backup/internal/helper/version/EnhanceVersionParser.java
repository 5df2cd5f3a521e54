/*
 * Turns textual ranges such as "[4.0.0, 4.2.0)" into EnhanceVersionPair objects. Whitespace is
 * stripped, the string is checked against a bracketed two-part pattern, then split on the comma;
 * each half becomes a bound, or null when it holds the infinity symbol. A square bracket marks an
 * inclusive bound and a parenthesis an exclusive one.
 */
package com.veldevel.ocp.backup.internal.helper.version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class EnhanceVersionParser {

    private static final String COMMA = ",";
    private static final String INFINITY_SYMBOL = "∞";
    /**
     * The lazy groups can still span extra commas, so "[1,2,3]" passes this check and is rejected
     * only later by the part count.
     */
    private static final String VERSION_REGEX = "^[\\[(].*?,.*?[])]$";

    public static List<EnhanceVersionPair> parseEnhanceVersionPairs(List<String> versions) {
        // A null or empty input yields an empty list; one malformed entry throws and aborts the
        // whole list.
        if (CollectionUtils.isEmpty(versions)) {
            return Collections.emptyList();
        } else {
            List<EnhanceVersionPair> result = new ArrayList<>();
            for (String version : versions) {
                result.add(parseEnhanceVersionPair(version));
            }
            return result;
        }
    }

    public static EnhanceVersionPair parseEnhanceVersionPair(String version) {
        String noneSpaceVersion = version.replaceAll("\\s+", "");
        if (!noneSpaceVersion.matches(VERSION_REGEX)) {
            throw new IllegalArgumentException(String.format("invalid version range: %s", version));
        }
        String[] parts = noneSpaceVersion.split(COMMA);
        if (parts.length != 2) {
            throw new IllegalArgumentException(String.format("invalid version range: %s", version));
        }
        EnhanceVersion left = parseEnhanceVersion(parts[0], true);
        EnhanceVersion right = parseEnhanceVersion(parts[1], false);
        return new EnhanceVersionPair(left, right);
    }

    private static EnhanceVersion parseEnhanceVersion(String boundStr, boolean isLeft) {
        // an infinite bound is represented as null, meaning unbounded on that side
        if (boundStr.contains(INFINITY_SYMBOL)) {
            return null;
        }
        // Example: "[4.2.0,∞)" splits into "[4.2.0" and "∞)"; the left half keeps its leading '['
        // so include is true and the version is "4.2.0", while the right half contains the
        // infinity symbol and becomes null.
        char bracket = isLeft ? boundStr.charAt(0) : boundStr.charAt(boundStr.length() - 1);
        String versionPart = isLeft ? boundStr.substring(1) : boundStr.substring(0, boundStr.length() - 1);
        boolean include = (isLeft && bracket == '[') || (!isLeft && bracket == ']');
        return new EnhanceVersion(versionPart, include, isLeft);
    }
}
