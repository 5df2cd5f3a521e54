package com.veldevel.backup.core.data.model;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.model.TimeScope;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One span of time a log backup covers without a gap: an archive round of a physical backup or a
 * log file of a logical one, by its id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogBackupTimeInterval {

    private BackupMode backupMode;

    private Long id;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    /**
     * True when the span and the scope share a point in time.
     */
    public boolean overlaps(TimeScope timeScope) {
        return startTime != null && endTime != null
                && !startTime.isAfter(timeScope.getEndTime())
                && !endTime.isBefore(timeScope.getStartTime());
    }

    /**
     * The span from the earlier start to the later end of the two.
     */
    public LogBackupTimeInterval union(LogBackupTimeInterval other) {
        OffsetDateTime start = startTime.isBefore(other.startTime) ? startTime : other.startTime;
        OffsetDateTime end = endTime.isAfter(other.endTime) ? endTime : other.endTime;
        return new LogBackupTimeInterval(backupMode, id, start, end);
    }
}
