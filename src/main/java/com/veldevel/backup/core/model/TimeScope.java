package com.veldevel.backup.core.model;

import java.time.Instant;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A time range that backup information is filtered by. A scope is valid when both ends are set
 * and the start is not after the end.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TimeScope {

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    public boolean isValid() {
        return startTime != null && endTime != null && !startTime.isAfter(endTime);
    }

    /**
     * True when the whole scope lies after the given instant, that is its start is later.
     */
    public boolean isAfter(Instant instant) {
        return instant != null && startTime != null && startTime.toInstant().isAfter(instant);
    }

    /**
     * True when the instant lies within the scope, both ends included.
     */
    public boolean contains(Instant instant) {
        return instant != null && isValid() && !instant.isBefore(startTime.toInstant())
                && !instant.isAfter(endTime.toInstant());
    }

    /**
     * A scope that starts at the given time when that is earlier than this scope's start, and
     * this scope unchanged otherwise.
     */
    public TimeScope leftExpandTo(OffsetDateTime time) {
        if (time == null || startTime == null || !time.isBefore(startTime)) {
            return this;
        }
        return new TimeScope(time, endTime);
    }
}
