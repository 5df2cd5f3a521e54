/*
 * Reads the cluster's clock through the connect template and picks the query by the tenant mode in
 * the connect properties. MySQL mode asks for the Unix timestamp with microseconds. Oracle mode
 * subtracts the epoch date from the UTC system time cast to DATE, which gives whole seconds.
 * Either way the answer is a decimal count of seconds, which now() splits into an instant.
 */
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.apache.commons.lang3.Validate;

/**
 * General facts of the connected tenant.
 */
public class InfoAccessor {

    private static final String MYSQL_NOW_SQL = "SELECT UNIX_TIMESTAMP(NOW(6))";
    private static final String ORACLE_NOW_SQL =
            "SELECT (CAST(SYS_EXTRACT_UTC(SYSTIMESTAMP) AS DATE) - DATE '1970-01-01') * 86400 FROM DUAL";

    private static final BigDecimal NANOS_PER_SECOND = BigDecimal.valueOf(1_000_000_000L);

    private final ObConnectTemplate connectTemplate;

    public InfoAccessor(ObConnectTemplate connectTemplate) {
        Validate.notNull(connectTemplate, "connectTemplate must not be null");
        this.connectTemplate = connectTemplate;
    }

    /**
     * The cluster's current time, in UTC.
     */
    public OffsetDateTime now() {
        boolean oracleMode = connectTemplate.getConnectProperties().getCompatibilityMode() == TenantMode.ORACLE;
        BigDecimal epochSeconds = connectTemplate.queryForObject(oracleMode ? ORACLE_NOW_SQL : MYSQL_NOW_SQL,
                BigDecimal.class);
        // A null value fails here with IllegalStateException rather than with a
        // NullPointerException in the arithmetic below.
        Validate.validState(epochSeconds != null, "the cluster returned no time");
        long seconds = epochSeconds.longValue();
        // The fraction is scaled to nanoseconds and truncated: 1700000000.123456 gives seconds
        // 1700000000 and nanos 0.123456 × 1000000000 = 123456000.
        long nanos = epochSeconds.subtract(BigDecimal.valueOf(seconds)).multiply(NANOS_PER_SECOND).longValue();
        return OffsetDateTime.ofInstant(Instant.ofEpochSecond(seconds, nanos), ZoneOffset.UTC);
    }
}
