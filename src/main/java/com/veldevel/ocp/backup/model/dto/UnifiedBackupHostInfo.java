package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.BackupServiceType;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A host that backup files are reached through: its id, the backup services it offers and the
 * cluster version it runs, if any.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UnifiedBackupHostInfo {

    private Long hostId;

    private Set<BackupServiceType> serviceTypes;

    private String version;
}
