package com.veldevel.backup.core.data.model;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a host checking whether a backup file exists, read from the "uri" and "exist" records
 * of the dump's check section.
 */
@Data
@NoArgsConstructor
public class PhysicalBackupFileCheckInfo {

    private String uri;

    private boolean exist;

    public PhysicalBackupFileCheckInfo(Map<String, String> records) {
        this.uri = records.get("uri");
        this.exist = Boolean.parseBoolean(records.get("exist"));
    }
}
