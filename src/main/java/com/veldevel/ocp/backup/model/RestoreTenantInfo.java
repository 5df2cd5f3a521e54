package com.veldevel.ocp.backup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.backup.core.enums.RestoreObjectType;
import com.veldevel.backup.core.obsdk.enums.RestoreMethod;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantInfoParam;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A restore of a tenant as asked for and carried through the restore task: the backup it
 * restores from (cluster, tenant, storages), the tenant it creates (cluster, name, zones,
 * resource pools, locality), the point in time, what it restores and the job ids it runs under.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestoreTenantInfo {

    private Long backupClusterId;

    private Long backupObClusterId;

    private String backupClusterName;

    /**
     * Whether the backup cluster is still managed here.
     */
    private boolean isBackupClusterOnline;

    private Long backupTenantId;

    private Long backupObTenantId;

    private String backupTenantName;

    private TenantMode backupTenantMode;

    /**
     * The data backup storage; not kept in the serialized form handed between tasks.
     */
    @JsonIgnore
    private ObBackupStorageBaseInfo backupStorage;

    /**
     * The log backup storage when logs lie apart from the data; not kept in the serialized form.
     */
    @JsonIgnore
    private ObBackupStorageBaseInfo logBackupStorage;

    private Long restoreClusterId;

    private String restoreClusterName;

    private Long restoreTenantId;

    private String restoreTenantName;

    private List<RestoreTenantInfoParam.ZoneParam> zones;

    private String restoreLocality;

    private String restorePrimaryZone;

    private List<ResourcePool> resourcePoolList;

    /**
     * The point in time to restore to.
     */
    private OffsetDateTime restoreEndTime;

    @Builder.Default
    private RestoreObjectType restoreObjectType = RestoreObjectType.TENANT;

    private List<TableRestoreObject> tableRestoreObjects;

    /**
     * Whether the backup tenant is online (restored by its metadb ids) or known from files only.
     */
    private boolean online;

    private RestoreMethod restoreMethod;

    private boolean enableDynamicPartition;

    private QueryRestoreTaskParam.RestoreTaskTriggerType triggerType;

    /**
     * The platform's restore task id.
     */
    private Long taskId;

    private Long restoreJobId;

    /**
     * The job id handed to the cluster's restore command (sampling inspections on older versions).
     */
    private Long ocpRestoreJobId;

    /**
     * The restore command's description: the JSON of a RestoreDescription.
     */
    private String description;

    private String tdeBackupKeyPath;

    /**
     * The names of the resource pools, comma separated, as the restore command takes them.
     */
    @JsonIgnore
    public String getRestorePoolListStr() {
        if (resourcePoolList == null) {
            return null;
        }
        return resourcePoolList.stream().map(ResourcePool::getName).filter(Objects::nonNull)
                .collect(Collectors.joining(","));
    }

    /**
     * What a restore job's description records: the platform's restore job id, the cluster id of
     * the backup and who triggered it. The trigger is kept as text that ends in "BY" and the
     * trigger type's value, e.g. "TRIGGERED BY SAMPLING_INSPECT".
     */
    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RestoreDescription {

        private static final String TRIGGER_PREFIX = "TRIGGERED BY ";

        private Long restoreJobId;

        private Long backupObClusterId;

        private String triggerType;

        /**
         * Records the trigger type's value as the description text, e.g. "TRIGGERED BY NORMAL".
         */
        @JsonIgnore
        public void setRestoreTriggerType(String triggerTypeValue) {
            this.triggerType = triggerTypeValue == null ? null : TRIGGER_PREFIX + triggerTypeValue;
        }

        /**
         * Sets the trigger to the type's plain value, as restore tasks are listed with it.
         */
        @JsonIgnore
        public void setRestoreTriggerType(QueryRestoreTaskParam.RestoreTaskTriggerType triggerType) {
            this.triggerType = triggerType == null ? null : triggerType.getValue();
        }
    }
}
