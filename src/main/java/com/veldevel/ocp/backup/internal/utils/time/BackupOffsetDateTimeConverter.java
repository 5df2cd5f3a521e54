package com.veldevel.ocp.backup.internal.utils.time;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.apache.commons.lang3.Validate;

/**
 * Expresses times in one time zone, such as the time zone of a cluster's sys tenant, keeping the instant.
 */
public class BackupOffsetDateTimeConverter {

    private final ZoneId zoneId;

    public BackupOffsetDateTimeConverter(ZoneId zoneId) {
        Validate.notNull(zoneId, "zoneId must not be null");
        this.zoneId = zoneId;
    }

    /**
     * A converter for the time zone of this program.
     */
    public static BackupOffsetDateTimeConverter localConverter() {
        return new BackupOffsetDateTimeConverter(ZoneId.systemDefault());
    }

    /**
     * The zone's offset from UTC now.
     */
    public ZoneOffset getOffsetZoneOffset() {
        return zoneId.getRules().getOffset(Instant.now());
    }

    /**
     * The same instant with the zone's offset at that instant; null stays null.
     */
    public OffsetDateTime fromOffsetDateTime(OffsetDateTime time) {
        return time == null ? null : time.atZoneSameInstant(zoneId).toOffsetDateTime();
    }
}
