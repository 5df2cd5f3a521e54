package com.veldevel.ocp.backup.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A closed span of time [startTime, endTime], such as the span a log backup covers or the span a
 * tenant can really be restored to. Both ends are needed by the comparing methods.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RealRecoverableTimeInterval {

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    /**
     * Whether the time lies in the span, both ends included. A null time is never included.
     */
    public boolean includes(OffsetDateTime time) {
        return time != null && !time.isBefore(startTime) && !time.isAfter(endTime);
    }

    /**
     * Whether the whole span lies before the time.
     */
    public boolean isBefore(OffsetDateTime time) {
        return endTime.isBefore(time);
    }

    /**
     * Whether the whole span lies after the time.
     */
    public boolean isAfter(OffsetDateTime time) {
        return startTime.isAfter(time);
    }

    /**
     * Whether the two spans share at least one instant; spans that only touch do.
     */
    public boolean intersects(RealRecoverableTimeInterval other) {
        return !other.getEndTime().isBefore(startTime) && !other.getStartTime().isAfter(endTime);
    }

    /**
     * The smallest span covering both.
     */
    public RealRecoverableTimeInterval union(RealRecoverableTimeInterval other) {
        return new RealRecoverableTimeInterval(
                startTime.isBefore(other.getStartTime()) ? startTime : other.getStartTime(),
                endTime.isAfter(other.getEndTime()) ? endTime : other.getEndTime());
    }

    /**
     * The part of this span inside [start, end], or null when nothing is left.
     */
    public RealRecoverableTimeInterval clip(OffsetDateTime start, OffsetDateTime end) {
        OffsetDateTime clippedStart = start != null && start.isAfter(startTime) ? start : startTime;
        OffsetDateTime clippedEnd = end != null && end.isBefore(endTime) ? end : endTime;
        return clippedStart.isAfter(clippedEnd) ? null : new RealRecoverableTimeInterval(clippedStart, clippedEnd);
    }

    @Override
    public String toString() {
        return "[" + startTime + ", " + endTime + "]";
    }
}
