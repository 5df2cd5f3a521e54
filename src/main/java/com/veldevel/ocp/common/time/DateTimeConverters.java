package com.veldevel.ocp.common.time;

import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * The shared date-time converters: one that expresses times in UTC and one in this host's time zone.
 */
public final class DateTimeConverters {

    private static final OffsetDateTimeConverter UTC = new OffsetDateTimeConverter(ZoneOffset.UTC);

    private DateTimeConverters() {}

    public static OffsetDateTimeConverter utcConverter() {
        return UTC;
    }

    /**
     * A converter for the host's current default time zone.
     */
    public static OffsetDateTimeConverter localConverter() {
        return new OffsetDateTimeConverter(ZoneId.systemDefault());
    }
}
