package com.veldevel.ocp.backup.constants;

/**
 * Constants shared by the backup services: the sys tenant, schedule formats, agent config names
 * and the names of the backup storage metrics and their labels.
 */
public final class BackupConstants {

    /**
     * The sys tenant, which stands for the whole cluster in cluster-level backups.
     */
    public static final Long SYS_TENANT_ID = 1L;

    public static final String SYS_TENANT_NAME = "sys";

    public static final String ROOT_USER_NAME = "root";

    /**
     * Tenant name shown in alarms that concern a whole cluster.
     */
    public static final String ALL_TENANT = "ALL";

    /**
     * Format of a strategy's schedule time of day.
     */
    public static final String HH_MM_SS_FORMAT = "HH:mm:ss";

    /**
     * Turns a time of day into the seconds, minutes and hours fields of a cron expression.
     */
    public static final String SS_MM_HH_CRON_FORMAT = "ss mm HH";

    /**
     * Cron expression from the "ss mm HH" fields, then day of month, month and day of week.
     */
    public static final String CRON_EXPR = "%s %s %s %s";

    /**
     * Per-type config name of an agent service config: the config name, then the agent type value.
     */
    public static final String configNameFormat = "%s_%s";

    /**
     * Collect periods, in seconds, below this are published to the second store, others to the
     * minute store.
     */
    public static final int SCRAP_INTERVAL_THRESHOLD = 60;

    public static final String METRIC_NAME_OF_STORAGE_COLLECT = "backup_storage_used_bytes";

    public static final String METRIC_NAME_OF_STORAGE_CAPACITY_USED_PERCENT = "backup_storage_capacity_used_percent";

    public static final String METRIC_LABEL_CLUSTER_ID = "cluster_id";

    public static final String METRIC_LABEL_OB_CLUSTER_ID = "ob_cluster_id";

    public static final String METRIC_LABEL_OB_CLUSTER_NAME = "ob_cluster_name";

    public static final String METRIC_LABEL_OB_TENANT_ID = "ob_tenant_id";

    public static final String METRIC_LABEL_STORAGE_URL = "storage_url";

    public static final String METRIC_LABEL_BACKUP_TYPE = "backup_type";

    private BackupConstants() {
    }
}
