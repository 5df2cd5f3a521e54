/*
 * Maps an OB version string to one BackupAbility. It tests the version against each configured
 * item's version scope and collects the backup modes of the items that match. The item list is the
 * only state, and it is read again on each call.
 */
package com.veldevel.ocp.backup.internal.configuration.model;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class BackupAbilityObVersionRelation {
    private List<BackupAbilityItem> backupAbilityItemList;

    public BackupAbility getBackupAbilityFromObVersion(String obVersion) {
        ObVersion obVersionWrap = new ObVersion(obVersion);
        List<BackupMode> backupModes = new ArrayList<>();
        for (BackupAbilityItem backupAbilityItem : backupAbilityItemList) {
            VersionMeta maxVersion = backupAbilityItem.getObVersionScope().getMaxVersion();
            VersionMeta minVersion = backupAbilityItem.getObVersionScope().getMinVersion();
            ObVersion supportMaxVersion = new ObVersion(maxVersion.getVersion());
            ObVersion supportMinVersion = new ObVersion(minVersion.getVersion());
            // Each item's max and min bounds are passed with their own included flag, so the
            // config decides per item whether a bound lies inside the scope.
            if (AgentObRelationConfig.isMatch(obVersionWrap, supportMaxVersion, maxVersion.isIncluded(),
                    supportMinVersion, minVersion.isIncluded())) {
                backupModes.add(backupAbilityItem.getBackupMode());
            }
        }
        if (CollectionUtils.isEmpty(backupModes)) {
            return null;
        }
        if (backupModes.size() == 1) {
            // A single match is turned into an ability through the value of its backup mode.
            return BackupAbility.fromValue(backupModes.get(0).getValue());
        }
        // Only reached with two or more matches. Three or more, or two equal modes, give null. Two
        // items matching with different modes give the combined ability.
        if (backupModes.size() != 2 || backupModes.get(0) == backupModes.get(1)) {
            return null;
        }
        return BackupAbility.LOGICAL_AND_PHYSICAL;
    }
}
