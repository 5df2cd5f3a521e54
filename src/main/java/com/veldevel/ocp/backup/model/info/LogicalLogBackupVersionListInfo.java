package com.veldevel.ocp.backup.model.info;

import com.veldevel.backup.core.data.model.LogBackupTimeInterval;
import com.veldevel.backup.core.data.model.LogBackupVersionListInfo;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.StringUtils;

/**
 * The log intervals of a logical log backup, one per log data file, keyed by file id. They are
 * read from the backup's index, which holds one line per file: "&lt;file id&gt; &lt;earliest
 * transaction&gt; &lt;latest transaction&gt;", the times in microseconds since the epoch (fields
 * separated by blanks, commas or colons; other lines are skipped). A file that starts within the
 * continuity threshold after the previous one ends is taken to continue it without a gap.
 */
public class LogicalLogBackupVersionListInfo extends LogBackupVersionListInfo {

    public LogicalLogBackupVersionListInfo(String indexContent, int continuityThresholdSeconds) {
        for (String line : StringUtils.split(StringUtils.defaultString(indexContent), "\r\n")) {
            String[] fields = StringUtils.split(line.trim(), " \t,:");
            if (fields.length < 3 || !StringUtils.isNumeric(fields[0]) || !StringUtils.isNumeric(fields[1])
                    || !StringUtils.isNumeric(fields[2])) {
                continue;
            }
            putInterval(Long.valueOf(fields[0]), Long.parseLong(fields[1]), Long.parseLong(fields[2]));
        }
        bridgeGaps(continuityThresholdSeconds);
    }

    /**
     * Adds (or widens) the interval of the file being written, as its meta file reports it.
     */
    public void addLogicalInterval(Long fileId, Long minTransTimestamp, Long maxTransTimestamp,
            int continuityThresholdSeconds) {
        if (fileId == null || minTransTimestamp == null || maxTransTimestamp == null) {
            return;
        }
        putInterval(fileId, minTransTimestamp, maxTransTimestamp);
        bridgeGaps(continuityThresholdSeconds);
    }

    /**
     * Drops the intervals whose log data file ("fullUri" followed by the file id) is gone. The
     * directory is listed once; a file missing from the listing, or every file when the listing
     * gives nothing, is checked on its own.
     */
    public LogicalLogBackupVersionListInfo filterByInvalidFile(
            BiPredicate<String, BackupStorageConnectInfo> isValidFile,
            BiFunction<String, BackupStorageConnectInfo, Set<Long>> listFileIds,
            String fullUri, BackupStorageConnectInfo connectInfo) {
        Set<Long> listedIds = listFileIds.apply(fullUri, connectInfo);
        keySet().removeIf(fileId -> (listedIds == null || !listedIds.contains(fileId))
                && !isValidFile.test(fullUri + fileId, connectInfo));
        return this;
    }

    private void putInterval(Long fileId, long minMicros, long maxMicros) {
        LogBackupTimeInterval interval = LogBackupTimeInterval.builder()
                .backupMode(BackupMode.LOGICAL_BACKUP)
                .id(fileId)
                .startTime(toTime(Math.min(minMicros, maxMicros)))
                .endTime(toTime(Math.max(minMicros, maxMicros)))
                .build();
        merge(fileId, interval, LogBackupTimeInterval::union);
    }

    /**
     * In file id order, a file that starts no later than the threshold after the previous one ends
     * is made to start where the previous one ends.
     */
    private void bridgeGaps(int continuityThresholdSeconds) {
        LogBackupTimeInterval previous = null;
        for (Map.Entry<Long, LogBackupTimeInterval> entry : entrySet()) {
            LogBackupTimeInterval current = entry.getValue();
            if (previous != null && current.getStartTime().isAfter(previous.getEndTime())
                    && !current.getStartTime().isAfter(previous.getEndTime().plusSeconds(continuityThresholdSeconds))) {
                current.setStartTime(previous.getEndTime());
            }
            previous = current;
        }
    }

    private static OffsetDateTime toTime(long micros) {
        return OffsetDateTime.ofInstant(Instant.EPOCH.plus(micros, ChronoUnit.MICROS), ZoneId.systemDefault());
    }
}
