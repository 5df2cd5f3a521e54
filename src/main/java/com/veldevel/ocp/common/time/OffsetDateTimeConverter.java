package com.veldevel.ocp.common.time;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.apache.commons.lang3.Validate;

/**
 * Converts between {@link OffsetDateTime} and instants, timestamps and epoch values, expressing the
 * results in one time zone. Null converts to null.
 */
public class OffsetDateTimeConverter {

    private final ZoneId zoneId;

    public OffsetDateTimeConverter(ZoneId zoneId) {
        Validate.notNull(zoneId, "zoneId must not be null");
        this.zoneId = zoneId;
    }

    public OffsetDateTime fromInstant(Instant instant) {
        return instant == null ? null : OffsetDateTime.ofInstant(instant, zoneId);
    }

    /**
     * The moment of a {@link Timestamp} (or any {@link Date}), keeping a Timestamp's nanoseconds.
     */
    public OffsetDateTime fromTimestamp(Date timestamp) {
        return timestamp == null ? null : fromInstant(timestamp.toInstant());
    }

    public OffsetDateTime fromEpochSecond(long epochSecond) {
        return fromInstant(Instant.ofEpochSecond(epochSecond));
    }

    /**
     * The moment the given number of microseconds after the epoch.
     */
    public OffsetDateTime fromEpochMicroseconds(long epochMicroseconds) {
        return fromInstant(Instant.EPOCH.plus(epochMicroseconds, ChronoUnit.MICROS));
    }

    public Timestamp toTimestamp(OffsetDateTime dateTime) {
        return dateTime == null ? null : Timestamp.from(dateTime.toInstant());
    }

    /**
     * Microseconds since the epoch.
     */
    public long toEpochMicroseconds(OffsetDateTime dateTime) {
        Validate.notNull(dateTime, "dateTime must not be null");
        return ChronoUnit.MICROS.between(Instant.EPOCH, dateTime.toInstant());
    }
}
