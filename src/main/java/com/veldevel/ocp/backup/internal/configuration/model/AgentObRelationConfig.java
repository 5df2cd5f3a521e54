/*
 * Maps an OB version or an agent short version to an agent meta database name by scanning relation
 * entries loaded from YAML. Each entry has a version range for the agent and one for OB, and both
 * lookups use isMatch for the range test.
 */
package com.veldevel.ocp.backup.internal.configuration.model;

import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.List;

import lombok.Data;

@Data
public class AgentObRelationConfig {
    private List<AgentObRelationMeta> agentObRelationMetas;

    /**
     * Whether value lies strictly between min and max, or equals a bound that is marked as included.
     */
    public static boolean isMatch(Comparable value,
            Comparable max,
            boolean maxIncluded,
            Comparable min,
            boolean minIncluded) {
        // For example, with min 1.0 excluded and max 2.0 included, 2.0 matches through the second
        // clause and 1.0 fails all three. Raw compareTo is used, so value and bounds must be
        // mutually comparable.
        if ((value.compareTo(max) < 0 && value.compareTo(min) > 0)
                || (value.compareTo(max) == 0 && maxIncluded)
                || (value.compareTo(min) == 0 && minIncluded)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the name from the first entry, in list order, whose OB range matches, or null when
     * no entry matches or the list is empty.
     */
    public String findAgentMetaDbNameByObVersion(String obVersion) {
        ObVersion obVersionWrap = new ObVersion(obVersion);
        for (AgentObRelationMeta agentMeta : agentObRelationMetas) {
            VersionMeta maxVersion = agentMeta.getObVersionScope().getMaxVersion();
            VersionMeta minVersion = agentMeta.getObVersionScope().getMinVersion();
            // The bounds are wrapped as ObVersion, so value and bounds are compared as ObVersion
            // objects, not as strings.
            ObVersion supportMaxVersion = new ObVersion(maxVersion.getVersion());
            ObVersion supportMinVersion = new ObVersion(minVersion.getVersion());
            if (isMatch(obVersionWrap, supportMaxVersion, maxVersion.isIncluded()
                    , supportMinVersion, minVersion.isIncluded())) {
                return agentMeta.getAgentMetaDbInfo().getAgentMetaDbName();
            }
        }
        return null;
    }

    public String findAgentMetaDbNameByAgentShortVersion(String agentShortVersion) {
        // Here the value and the bounds are all VersionMeta, so VersionMeta's compareTo sets the
        // order; the first matching entry wins.
        VersionMeta agentVersionMeta = new VersionMeta(agentShortVersion);
        for (AgentObRelationMeta agentMeta : agentObRelationMetas) {
            VersionMeta agentMaxVersion = agentMeta.getAgentVersionScope().getMaxVersion();
            VersionMeta agentMinVersion = agentMeta.getAgentVersionScope().getMinVersion();
            if (isMatch(agentVersionMeta, agentMaxVersion, agentMaxVersion.isIncluded()
                    , agentMinVersion, agentMinVersion.isIncluded())) {
                return agentMeta.getAgentMetaDbInfo().getAgentMetaDbName();
            }
        }
        return null;
    }
}
