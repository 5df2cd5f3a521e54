package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * One physical restore job as the cluster's restore progress and history views show it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObRestoreTask {

    private static final String BACKUP_CLUSTER_NAME = "backup_cluster_name";
    private static final String BACKUP_CLUSTER_ID = "backup_cluster_id";
    private static final String POOL_LIST = "pool_list";

    private Long jobId;

    private Long externalJobId;

    private String restoreTenantName;

    private Long restoreTenantId;

    private String backupTenantName;

    private Long backupTenantId;

    private String backupClusterName;

    private Long backupClusterId;

    private String backupDest;

    /**
     * The '&amp;'-separated key=value options the restore was started with.
     */
    private String restoreOption;

    private String restorePoolList;

    private String whiteList;

    private String status;

    private Timestamp startTime;

    private Timestamp completionTime;

    /**
     * The point in time the tenant is restored to.
     */
    private Timestamp restoreFinishTimestamp;

    private String description;

    private String errorMsg;

    /**
     * Amount of data to restore: bytes from 4.0, macro blocks before.
     */
    private Long totalBytes;

    /**
     * Amount of data restored, in the unit of totalBytes.
     */
    private Long finishBytes;

    /**
     * Fills the backup cluster name and id and the resource pool list from the restore option
     * when the view did not report them; values already set are kept. An id that is not a number
     * is left unset.
     */
    public void adjust() {
        Map<String, String> options = parseOption(restoreOption);
        if (StringUtils.isEmpty(backupClusterName)) {
            backupClusterName = options.get(BACKUP_CLUSTER_NAME);
        }
        if (backupClusterId == null && StringUtils.isNumeric(options.get(BACKUP_CLUSTER_ID))) {
            backupClusterId = Long.valueOf(options.get(BACKUP_CLUSTER_ID));
        }
        if (StringUtils.isEmpty(restorePoolList)) {
            restorePoolList = options.get(POOL_LIST);
        }
    }

    private static Map<String, String> parseOption(String option) {
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isBlank(option)) {
            return map;
        }
        for (String item : option.split("&")) {
            if (item.contains("=")) {
                map.put(StringUtils.trim(StringUtils.substringBefore(item, "=")),
                        StringUtils.trim(StringUtils.substringAfter(item, "=")));
            }
        }
        return map;
    }
}
