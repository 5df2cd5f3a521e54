/*
 * Pairs one physical backup ability with the OB version scope where it applies.
 */
package com.veldevel.ocp.backup.internal.configuration.model;

import com.veldevel.ocp.backup.enums.PhysicalBackupAbility;

import lombok.Data;

@Data
public class PhysicalBackupAbilityItem {
    private PhysicalBackupAbility ability;
    private VersionScope obVersionScope;
}
