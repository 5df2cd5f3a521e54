/*
 * Lists the physical backup abilities an OB version has by testing it against each configured
 * item's min and max version scope. Single-ability checks are answered from that list. Each call
 * reads the item list again and parses every bound again.
 */
package com.veldevel.ocp.backup.internal.configuration.model;

import com.veldevel.ocp.backup.enums.PhysicalBackupAbility;
import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class PhysicalBackupAbilityObVersionRelation {
    private List<PhysicalBackupAbilityItem> physicalBackupAbilityItems;

    public List<PhysicalBackupAbility> getPhysicalBackupAbilityFromObVersion(String obVersion) {
        ObVersion obVersionWrap = new ObVersion(obVersion);
        List<PhysicalBackupAbility> physicalBackupAbilities = new ArrayList<>();
        for (PhysicalBackupAbilityItem abilityItem : physicalBackupAbilityItems) {
            VersionMeta maxVersion = abilityItem.getObVersionScope().getMaxVersion();
            VersionMeta minVersion = abilityItem.getObVersionScope().getMinVersion();
            ObVersion supportMaxVersion = new ObVersion(maxVersion.getVersion());
            ObVersion supportMinVersion = new ObVersion(minVersion.getVersion());
            if (AgentObRelationConfig.isMatch(obVersionWrap, supportMaxVersion, maxVersion.isIncluded(),
                    supportMinVersion, minVersion.isIncluded())) {
                physicalBackupAbilities.add(abilityItem.getAbility());
            }
        }
        // The result keeps item order and can hold the same ability twice if two scopes match. It
        // is empty, not null, when nothing matches.
        return physicalBackupAbilities;
    }

    public boolean support(String obVersion, PhysicalBackupAbility physicalBackupAbility) {
        List<PhysicalBackupAbility> abilities = getPhysicalBackupAbilityFromObVersion(obVersion);
        // The whole list is built again on each call, and enum constants are compared by identity.
        return abilities.stream().anyMatch(ability -> ability == physicalBackupAbility);
    }
}
