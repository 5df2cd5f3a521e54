package com.veldevel.backup.core.constants;

/**
 * Constants shared by the backup code: the sys tenant, schedule formats, config names and the
 * names of the backup storage metrics and their labels.
 */
public final class BackupConstants {

    public static final Long SYS_TENANT_ID = 1L;

    public static final String SYS_TENANT_NAME = "sys";

    public static final String ROOT_USER_NAME = "root";

    /**
     * Tenant label used when an alarm or task covers the whole cluster.
     */
    public static final String ALL_TENANT = "all";

    /**
     * Format of a schedule time of day as given by users.
     */
    public static final String HH_MM_SS_FORMAT = "HH:mm:ss";

    /**
     * Format of the seconds, minutes and hours fields of a cron expression.
     */
    public static final String SS_MM_HH_CRON_FORMAT = "ss mm HH";

    /**
     * Cron expression from the time fields, day of month, month and day of week.
     */
    public static final String CRON_EXPR = "%s %s %s %s";

    /**
     * Full name of an agent config: the config name and the agent type's value.
     */
    public static final String configNameFormat = "%s_%s";

    /**
     * Collection periods, in seconds, below this are published as second-level metrics; longer
     * ones as minute-level metrics.
     */
    public static final Integer SCRAP_INTERVAL_THRESHOLD = 60;

    public static final String METRIC_NAME_OF_STORAGE_COLLECT = "ob_backup_storage_used_bytes";

    public static final String METRIC_NAME_OF_STORAGE_CAPACITY_USED_PERCENT = "ob_backup_storage_capacity_used_percent";

    public static final String METRIC_LABEL_CLUSTER_ID = "cluster_id";

    public static final String METRIC_LABEL_OB_CLUSTER_ID = "ob_cluster_id";

    public static final String METRIC_LABEL_OB_CLUSTER_NAME = "ob_cluster_name";

    public static final String METRIC_LABEL_OB_TENANT_ID = "ob_tenant_id";

    public static final String METRIC_LABEL_STORAGE_URL = "storage_url";

    public static final String METRIC_LABEL_BACKUP_TYPE = "backup_type";

    private BackupConstants() {
    }
}
