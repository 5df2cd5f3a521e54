/*
 * Maps a cluster's OB version to the backup ability it supports, and maps that ability to the
 * backup options offered for it. Lookups by cluster id first read the cluster's version from the
 * meta store. They then call the version-based overloads, which use the version relations held by
 * the backup data configuration.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.backup.enums.PhysicalBackupAbility;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.configuration.BackupDataConfiguration;
import com.veldevel.ocp.backup.model.dto.response.ObDataBackupSupportAbility;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BackupAbilityUtils {
    @Autowired
    private BackupDataConfiguration backupDataConfiguration;

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    @Autowired
    private I18nService i18nService;

    public BackupAbility getBackupAbility(Long clusterId) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        return getBackupAbility(clusterId, cluster.getObVersion());
    }

    public BackupAbility getBackupAbility(Long clusterId, String obVersion) {
        try {
            // Any exception from the version relation lookup, such as for an unrecognized version
            // string, is logged and turned into INVALID, so callers get a value rather than an
            // exception.
            return backupDataConfiguration.getBackupAbilityObVersionRelation().getBackupAbilityFromObVersion(obVersion);
        } catch (Exception e) {
            log.warn("getBackupAbility failed! clusterId={}, obVersion={}", clusterId, obVersion, e);
        }
        return BackupAbility.INVALID;
    }

    /**
     * Only LOGICAL_BACKUP and PHYSICAL_BACKUP produce a result; INVALID or any other value returns
     * null, so callers must handle null.
     */
    public ObDataBackupSupportAbility getObDataBackupSupportAbility(BackupAbility backupAbility) {
        if (backupAbility == BackupAbility.LOGICAL_BACKUP) {
            // Logical backup allows full backups only: both incremental flags are false, and the
            // hint explains that restriction.
            return ObDataBackupSupportAbility.builder().fullBackupEnabled(true)
                    .incrementBackupEnabled(false).canDoIncrementalBackup(false)
                    .hint(i18nService.getLocalizedMessage(
                            ErrorCodes.BACKUP_STRATEGY_ONLY_SUPPORT_FULL_BACKUP_FOR_LOGICAL, new Object[0])).build();
        }

        if (backupAbility == BackupAbility.PHYSICAL_BACKUP) {
            // Physical backup allows full and incremental backups, and the hint says one full
            // backup must exist before an incremental one.
            return ObDataBackupSupportAbility.builder().fullBackupEnabled(true)
                    .incrementBackupEnabled(true)
                    .hint(i18nService.getLocalizedMessage(
                            ErrorCodes.BACKUP_STRATEGY_HAS_ONE_FULL_BACKUP_BEFORE_INCREMENTAL_FOR_PHYSICAL,
                            new Object[0])).build();
        }
        return null;
    }

    public boolean isSupportAbility(Long clusterId, PhysicalBackupAbility ability) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        return isSupportAbility(cluster.getObVersion(), ability);
    }

    /**
     * Unlike getBackupAbility, this overload does not catch exceptions from the relation lookup.
     */
    public boolean isSupportAbility(String obVersion, PhysicalBackupAbility ability) {
        return backupDataConfiguration.getPhysicalBackupAbilityObVersionRelation().support(obVersion, ability);
    }
}
