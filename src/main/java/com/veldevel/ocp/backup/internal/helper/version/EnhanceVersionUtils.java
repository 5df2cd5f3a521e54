/*
 * Decides whether a version string falls inside any of several ranges. Range strings are parsed by
 * EnhanceVersionParser, a version matches a pair only when both bounds accept it, and the list
 * matches when any pair does.
 */
package com.veldevel.ocp.backup.internal.helper.version;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class EnhanceVersionUtils {

    public static boolean supportVersion(List<String> supportVersions, String currentVersion) {
        // An empty or null range list means no version is supported, not every version.
        if (CollectionUtils.isEmpty(supportVersions)) {
            return false;
        }
        List<EnhanceVersionPair> enhanceVersionPairs = EnhanceVersionParser.parseEnhanceVersionPairs(supportVersions);
        return support(enhanceVersionPairs, currentVersion);
    }

    public static boolean support(List<EnhanceVersionPair> enhanceVersionPairs, String currentVersion) {
        if (CollectionUtils.isEmpty(enhanceVersionPairs)) {
            return false;
        }
        return enhanceVersionPairs.stream().anyMatch(pair -> support(pair, currentVersion));
    }

    public static boolean support(EnhanceVersionPair enhanceVersionPair, String currentVersion) {
        return support(enhanceVersionPair.getLeft(), currentVersion)
                && support(enhanceVersionPair.getRight(), currentVersion);
    }

    public static boolean support(EnhanceVersion enhanceVersion, String currentVersion) {
        // a null bound is unbounded and accepts any version
        if (enhanceVersion == null) {
            return true;
        }
        Version ver = enhanceVersion.getVersion();
        // compareResult is the bound compared to the current version, so a left bound accepts when
        // negative (bound below current) and a right bound when positive. Example: for
        // "[4.0.0,4.2.0)" and current "4.2.0", the right bound compares as 0 with include false,
        // so the version is rejected.
        int compareResult = ver.compareTo(new ObVersion(currentVersion));
        return (enhanceVersion.isInclude() && compareResult == 0)
                || (enhanceVersion.isLeft() && compareResult < 0)
                || (!enhanceVersion.isLeft() && compareResult > 0);
    }

}
