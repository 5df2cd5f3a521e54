package com.veldevel.ocp.common.time;

import java.sql.Time;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * Converts a time of day with an offset into a {@link Time} of one time zone.
 */
public class OffsetTimeConverter {

    private final ZoneId zoneId;

    private OffsetTimeConverter(ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * A converter for this host's default time zone.
     */
    public static OffsetTimeConverter local() {
        return new OffsetTimeConverter(ZoneId.systemDefault());
    }

    /**
     * The same moment of the day in this converter's zone (at its current offset); null gives null.
     */
    public Time toTime(OffsetTime offsetTime) {
        if (offsetTime == null) {
            return null;
        }
        ZoneOffset offset = OffsetDateTime.now(zoneId).getOffset();
        return Time.valueOf(offsetTime.withOffsetSameInstant(offset).toLocalTime());
    }
}
