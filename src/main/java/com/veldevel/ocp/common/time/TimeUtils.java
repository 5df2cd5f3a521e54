package com.veldevel.ocp.common.time;

import java.time.DayOfWeek;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

/**
 * Date-time helpers.
 */
public final class TimeUtils {

    private static final DateTimeFormatter LOCAL_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private TimeUtils() {}

    /**
     * The time in this host's time zone as "yyyy-MM-dd HH:mm:ss"; null gives null.
     */
    public static String toLocalString(OffsetDateTime dateTime) {
        return dateTime == null ? null
                : dateTime.atZoneSameInstant(ZoneId.systemDefault()).format(LOCAL_FORMATTER);
    }

    /**
     * Monday 00:00 of the week that holds the given time, at the same offset.
     */
    public static OffsetDateTime calculateStartTimeOfThisWeek(OffsetDateTime dateTime) {
        return dateTime.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).truncatedTo(ChronoUnit.DAYS);
    }
}
