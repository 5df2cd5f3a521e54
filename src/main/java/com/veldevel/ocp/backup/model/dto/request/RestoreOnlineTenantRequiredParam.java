package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.TableRestoreObject;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Request to restore a tenant of a cluster known to the platform (or some of its databases or
 * tables) into a new tenant of a restore cluster, up to a point in time.
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class RestoreOnlineTenantRequiredParam {

    private Long backupClusterId;

    private Long backupTenantId;

    private Long restoreClusterId;

    private OffsetDateTime restoreEndTime;

    /**
     * What is restored, as a RestoreObjectType value: the tenant, databases or tables.
     */
    private String restoreObj;

    private List<TableRestoreObject> tableRestoreObjects;

    private QueryRestoreTaskParam.RestoreTaskTriggerType restoreTaskTriggerType;

    private RestoreTenantInfoParam restoreTenantInfoParam;

    /**
     * Whether the backup destination is added to the restore cluster as a restore source.
     */
    private boolean addSource;

    /**
     * Copies another request.
     */
    protected RestoreOnlineTenantRequiredParam(RestoreOnlineTenantRequiredParam other) {
        this.backupClusterId = other.backupClusterId;
        this.backupTenantId = other.backupTenantId;
        this.restoreClusterId = other.restoreClusterId;
        this.restoreEndTime = other.restoreEndTime;
        this.restoreObj = other.restoreObj;
        this.tableRestoreObjects = other.tableRestoreObjects;
        this.restoreTaskTriggerType = other.restoreTaskTriggerType;
        this.restoreTenantInfoParam = other.restoreTenantInfoParam;
        this.addSource = other.addSource;
    }
}
