package com.veldevel.backup.core.data.model;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.model.TimeScope;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * One data backup found on a backup destination: a logical base data version or a physical
 * backup set, with the point in time it can restore to (its recoverable SCN, nanoseconds since
 * the epoch).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataBackupVersionInfo {

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    private BackupMode backupMode;

    private DataBackupMode dataBackupMode;

    /**
     * The tenant the backup belongs to; null for a backup of the whole cluster.
     */
    private Long obTenantId;

    private Long backupSetId;

    /**
     * The full backup an incremental one builds on; a full backup's own id.
     */
    private Long fullBackupSetId;

    /**
     * The major version of a logical base data backup.
     */
    private Long dataVersion;

    /**
     * 0 when the backup succeeded.
     */
    private Integer backupResult;

    private Long recoverableScn;

    private Instant startTime;

    private Instant endTime;

    /**
     * Parses one line of a logical backup's backup_info file,
     * "&lt;data_version&gt;_&lt;freeze_time_us&gt;_&lt;backup_result&gt;_&lt;finish_time_us&gt;", e.g.
     * "12_1700000000000000_0_1700000300000000". Further fields are ignored.
     */
    public DataBackupVersionInfo(String version) {
        String[] fields = version.trim().split("_");
        this.backupMode = BackupMode.LOGICAL_BACKUP;
        this.dataBackupMode = DataBackupMode.FULL_BACKUP;
        this.dataVersion = NumberUtils.toLong(fields[0]);
        this.backupSetId = dataVersion;
        this.fullBackupSetId = dataVersion;
        long freezeTimeMicros = NumberUtils.toLong(fields[1]);
        this.recoverableScn = freezeTimeMicros * 1000L;
        this.backupResult = NumberUtils.toInt(fields[2], -1);
        this.startTime = toInstant(recoverableScn);
        this.endTime = toInstant(NumberUtils.toLong(fields[3]) * 1000L);
    }

    /**
     * Name of a logical backup's base data directory under the cluster, "base_data_&lt;version&gt;_&lt;freeze
     * time in microseconds&gt;".
     */
    public String getBaseDataFileName() {
        return String.format("base_data_%d_%d", dataVersion, recoverableScn / 1000L);
    }

    public Instant getRecoverableScnInstant() {
        return toInstant(recoverableScn);
    }

    public boolean isFullDataBackup() {
        return dataBackupMode == DataBackupMode.FULL_BACKUP;
    }

    public boolean isIncrementalDataBackup() {
        return dataBackupMode == DataBackupMode.INCREMENTAL_BACKUP;
    }

    /**
     * True when the recoverable point lies within the scope.
     */
    public boolean isInScope(TimeScope timeScope) {
        return timeScope != null && timeScope.contains(getRecoverableScnInstant());
    }

    /**
     * Day the backup started, "yyyyMMdd" in this server's zone, as backup directories are dated.
     */
    public String getDate() {
        Instant time = startTime != null ? startTime : getRecoverableScnInstant();
        return time == null ? null : DATE_FORMATTER.format(time.atZone(ZoneId.systemDefault()));
    }

    private static Instant toInstant(Long nanos) {
        return nanos == null ? null : Instant.ofEpochSecond(0, nanos);
    }
}
