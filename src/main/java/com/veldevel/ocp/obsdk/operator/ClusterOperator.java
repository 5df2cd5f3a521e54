package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObClusterCompaction;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.time.ZoneId;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Cluster-wide reads and commands, sent over a sys tenant connection.
 */
@Slf4j
public class ClusterOperator {

    private static final String OB_VERSION_4 = "4.0.0.0";

    private static final String TIME_ZONE_SQL = "SELECT @@global.time_zone";
    private static final String FROZEN_SCN_SQL = "SELECT frozen_scn FROM oceanbase.DBA_OB_MAJOR_COMPACTION";
    private static final String FROZEN_TIME_SQL =
            "SELECT value FROM oceanbase.__all_zone WHERE zone = '' AND name = 'frozen_time'";
    private static final String MAJOR_FREEZE_SQL = "ALTER SYSTEM MAJOR FREEZE";

    private final ObConnectTemplate connectTemplate;

    public ClusterOperator(ObConnectTemplate connectTemplate) {
        Validate.notNull(connectTemplate, "connectTemplate must not be null");
        this.connectTemplate = connectTemplate;
    }

    /**
     * The time zone of the sys tenant; the zone of this process when the tenant follows its system's.
     */
    public ZoneId getSystemTenantTimeZone() {
        String timeZone = connectTemplate.queryForObject(TIME_ZONE_SQL, String.class);
        if (StringUtils.isBlank(timeZone) || "SYSTEM".equalsIgnoreCase(timeZone.trim())) {
            log.info("sys tenant time zone is '{}', use the local zone", timeZone);
            return ZoneId.systemDefault();
        }
        return ZoneId.of(timeZone.trim());
    }

    /**
     * The latest major compaction; frozenTime is null when the cluster reports none.
     */
    public ObClusterCompaction getClusterCompaction() {
        String sql = ObSdkUtils.versionBefore(connectTemplate.getObVersion(), OB_VERSION_4) ? FROZEN_TIME_SQL
                : FROZEN_SCN_SQL;
        List<Long> values = connectTemplate.queryForList(sql, Long.class);
        return ObClusterCompaction.builder().frozenTime(values.isEmpty() ? null : values.get(0)).build();
    }

    /**
     * Starts a major compaction of the cluster.
     */
    public void majorFreeze() {
        connectTemplate.execute(MAJOR_FREEZE_SQL);
    }
}
