package com.veldevel.ocp.backup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.backup.enums.BackupFileMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A backed-up cluster found in a backup storage: the root directory its backups lie under, its
 * name, its cluster id (physical backups only) and the mode its backup files were written in. A
 * cluster with files of both modes is mixed and has no single mode.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BackupFileClusterInfo {

    private String rootUri;

    private String clusterName;

    private Long obClusterId;

    /**
     * LOGICAL or PHYSICAL; null for a mixed cluster.
     */
    private BackupFileMode backupFileMode;

    public static BackupFileClusterInfo logical(String rootUri, String clusterName) {
        return new BackupFileClusterInfo(rootUri, clusterName, null, BackupFileMode.LOGICAL);
    }

    public static BackupFileClusterInfo physical(String rootUri, String clusterName, Long obClusterId) {
        return new BackupFileClusterInfo(rootUri, clusterName, obClusterId, BackupFileMode.PHYSICAL);
    }

    public static BackupFileClusterInfo mixed(String rootUri, String clusterName, Long obClusterId) {
        return new BackupFileClusterInfo(rootUri, clusterName, obClusterId, null);
    }

    @JsonIgnore
    public boolean isLogical() {
        return backupFileMode == BackupFileMode.LOGICAL;
    }

    @JsonIgnore
    public boolean isPhysical() {
        return backupFileMode == BackupFileMode.PHYSICAL;
    }

    @JsonIgnore
    public boolean isMixed() {
        return backupFileMode == null;
    }

    /**
     * The key that tells backed-up clusters apart, e.g. "c1:1001" ("c1:null" for a logical one).
     */
    @JsonIgnore
    public String getClusterNameAndObClusterId() {
        return clusterName + ":" + obClusterId;
    }

    /**
     * The cluster as a backup object known by its names and ids only.
     */
    @JsonIgnore
    public ObBackupObject getObBackupObject() {
        return new ObOfflineBackupObject(clusterName, obClusterId, null, null);
    }
}
