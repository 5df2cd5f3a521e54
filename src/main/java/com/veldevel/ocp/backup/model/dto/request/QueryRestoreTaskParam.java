package com.veldevel.ocp.backup.model.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Query of restore tasks by object, task id, restore tenant, backup and restore clusters, status,
 * time, and whether they were started by a user or by a sampling inspection.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class QueryRestoreTaskParam extends QueryBackupTaskParam {

    /**
     * The sortable columns of restore history rows: restore end time, then create time.
     */
    private static final String[] ORDER_BY_COLUMNS = {"restore_end_time", "job_create_time"};

    private Long taskId;

    private String restoreTenantName;

    private List<String> backupClusterNameList;

    private List<String> restoreClusterNameList;

    private List<String> samplingInspectRestoreTenantNameList;

    private List<String> statusList;

    private RestoreTaskTriggerType restoreTaskTriggerType;

    /**
     * Copies a query, so one query can be split per cluster; the lists are copied too.
     */
    public QueryRestoreTaskParam(QueryRestoreTaskParam other) {
        super(other);
        this.taskId = other.taskId;
        this.restoreTenantName = other.restoreTenantName;
        this.backupClusterNameList = copy(other.backupClusterNameList);
        this.restoreClusterNameList = copy(other.restoreClusterNameList);
        this.samplingInspectRestoreTenantNameList = copy(other.samplingInspectRestoreTenantNameList);
        this.statusList = copy(other.statusList);
        this.restoreTaskTriggerType = other.restoreTaskTriggerType;
    }

    /**
     * The columns a sort on restore tasks may use; the second is the create time column.
     */
    @JsonIgnore
    public String[] getOrderByColumns() {
        return ORDER_BY_COLUMNS.clone();
    }

    private static List<String> copy(List<String> list) {
        return list == null ? null : new ArrayList<>(list);
    }

    /**
     * Who started a restore: a user (NORMAL) or a sampling inspection. The value is the word that
     * restore descriptions carry after "BY ".
     */
    public enum RestoreTaskTriggerType {
        NORMAL("NORMAL"),
        SAMPLING_INSPECT("SAMPLING_INSPECT"),
        ;

        @Getter
        private final String value;

        RestoreTaskTriggerType(String value) {
            this.value = value;
        }

        /**
         * Case-insensitive match on the value; null for null or an unknown value.
         */
        public static RestoreTaskTriggerType fromValue(String value) {
            for (RestoreTaskTriggerType type : values()) {
                if (StringUtils.equalsIgnoreCase(type.value, value)) {
                    return type;
                }
            }
            return null;
        }

        public boolean isSamplingInspectType() {
            return this == SAMPLING_INSPECT;
        }

        /**
         * Whether a trigger type value (as restore tasks carry it) names this type; a missing value
         * counts as NORMAL.
         */
        public boolean isEquals(String otherValue) {
            return StringUtils.isEmpty(otherValue) ? this == NORMAL : StringUtils.equalsIgnoreCase(value, otherValue);
        }
    }
}
