package com.veldevel.backup.core.data.model;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.model.TimeScope;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.TreeMap;

/**
 * The log backup intervals of a tenant, keyed by their id: the archive round of a physical
 * backup, or the log file id of a logical one.
 */
public class LogBackupVersionListInfo extends TreeMap<Long, LogBackupTimeInterval> {

    /**
     * Adds a physical interval from nanosecond bounds (since the epoch). An interval already under
     * the round id is widened to cover both.
     */
    public void addPhysicalNanoInterval(Long roundId, long startNanos, long endNanos) {
        LogBackupTimeInterval interval = LogBackupTimeInterval.builder()
                .backupMode(BackupMode.PHYSICAL_BACKUP)
                .id(roundId)
                .startTime(toTime(Instant.ofEpochSecond(0, startNanos)))
                .endTime(toTime(Instant.ofEpochSecond(0, endNanos)))
                .build();
        merge(roundId, interval, LogBackupTimeInterval::union);
    }

    /**
     * The intervals that overlap the scope, or all of them when the scope is not valid.
     */
    public LogBackupVersionListInfo filterByTimeScope(TimeScope timeScope) {
        LogBackupVersionListInfo result = new LogBackupVersionListInfo();
        forEach((id, interval) -> {
            if (timeScope == null || !timeScope.isValid() || interval.overlaps(timeScope)) {
                result.put(id, interval);
            }
        });
        return result;
    }

    /**
     * Moves the start of every physical interval that began before the tenant was created, and
     * ends after it, up to the creation time: the tenant has no log before it existed.
     */
    public void adjustPhysicalStartTimestamp(Instant tenantCreateTime) {
        if (tenantCreateTime == null) {
            return;
        }
        OffsetDateTime createTime = toTime(tenantCreateTime);
        values().stream()
                .filter(interval -> interval.getBackupMode() == BackupMode.PHYSICAL_BACKUP)
                .filter(interval -> interval.getStartTime() != null && interval.getStartTime().isBefore(createTime))
                .filter(interval -> interval.getEndTime() != null && interval.getEndTime().isAfter(createTime))
                .forEach(interval -> interval.setStartTime(createTime));
    }

    private static OffsetDateTime toTime(Instant instant) {
        return OffsetDateTime.ofInstant(instant, ZoneId.systemDefault());
    }
}
