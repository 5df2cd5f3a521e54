package com.veldevel.backup.core.obsdk.option;

import com.veldevel.backup.core.obsdk.enums.RestoreMethod;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Everything a tenant restore, a table recovery or a restore preview is started with. The
 * destinations carry storage credentials and are left out of toString, as is the password.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObRestoreOption {

    private String destinationTenantName;

    private String sourceTenantName;

    /**
     * Backup destinations to restore from, data first and log second, comma separated.
     */
    @ToString.Exclude
    private String backupDestination;

    @ToString.Exclude
    private String dataBackupDestination;

    @ToString.Exclude
    private String logArchiveDestination;

    /**
     * Point in time to restore to, in the cluster's time zone.
     */
    private OffsetDateTime restoreOffsetDateTime;

    private String backupClusterName;

    private Long backupObClusterId;

    private String resourcePoolList;

    private String primaryZone;

    private String locality;

    /**
     * Tables of a table-level restore, as "`db`.`table`" items joined by commas.
     */
    private String whiteList;

    /**
     * Tables of a table recovery.
     */
    private String tableList;

    /**
     * New names of recovered tables, as "old:new" items joined by commas.
     */
    private String remapTableNameList;

    private Long restoreJobId;

    @ToString.Exclude
    private String backupKeyPath;

    @ToString.Exclude
    private String backupPassword;

    private String description;

    private RestoreMethod restoreMethod;

    private boolean preview;
}
