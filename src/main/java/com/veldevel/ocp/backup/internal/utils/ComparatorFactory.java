/*
 * Builds in-memory comparators that order backup, restore and cleanup task lists by a property
 * name taken from Spring Data sort requests. Each single-order builder returns a lambda that reads
 * the order's property again on every comparison, picks one field by exact name match and compares
 * it with a shared null-first comparator, so missing values sort before present ones. An
 * unrecognised property makes every pair compare equal, which leaves a stable sort in input order.
 * Only the cluster-summary builder reads sort directions and combines several orders; the others
 * use the property alone.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.veldevel.ocp.backup.model.LogBackupTask;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.dto.ClusterBackupInfo;
import com.veldevel.ocp.backup.model.dto.ObClusterExpirationDataCleanTask;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;
import com.veldevel.ocp.backup.model.task.DataBackupHistoryTask;
import com.veldevel.ocp.common.util.StringUtils;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Holds no instance state; each returned comparator depends only on its argument and the static
 * comparators below.
 */
@Service
public class ComparatorFactory {

    /**
     * A null value counts as smaller than any non-null one, so the pair (null, 5L) gives a
     * negative result and the null row comes first.
     */
    private static final Comparator<Long> NULL_SAFE_LONG_COMPARATOR =
            Comparator.nullsFirst(Long::compareTo);

    private static final Comparator<Double> NULL_SAFE_DOUBLE_COMPARATOR =
            Comparator.nullsFirst(Double::compareTo);

    private static final Comparator<BigDecimal> NULL_SAFE_BIG_DECIMAL_COMPARATOR =
            Comparator.nullsFirst(BigDecimal::compareTo);

    private static final Comparator<OffsetDateTime> NULL_SAFE_TIMESTAMP_COMPARATOR =
            Comparator.nullsFirst(OffsetDateTime::compareTo);
    private static final Comparator<OffsetDateTime> NULL_LAST_SAFE_TIMESTAMP_COMPARATOR =
            Comparator.nullsLast(OffsetDateTime::compareTo);

    /**
     * Sorts data-backup history by start time, finish time or backup size; the order's direction
     * is never read here, so the result is the ascending comparison for the named field.
     */
    public Comparator<DataBackupHistoryTask> buildDataBackupComparator(Sort.Order order) {
        return (o1, o2) -> {
            if (StringUtils.equals(order.getProperty(), "startTime")) {
                return Comparator.comparing(DataBackupHistoryTask::getStartTime,
                        NULL_SAFE_TIMESTAMP_COMPARATOR).compare(o1, o2);
            } else if (StringUtils.equals(order.getProperty(), "finishTime")) {
                return Comparator.comparing(DataBackupHistoryTask::getFinishTime,
                        NULL_SAFE_TIMESTAMP_COMPARATOR).compare(o1, o2);
            } else if (StringUtils.equals(order.getProperty(), "backupSize")) {
                return Comparator.comparing(DataBackupHistoryTask::getBackupSize,
                        NULL_SAFE_DOUBLE_COMPARATOR).compare(o1, o2);
            } else {
                return 0;
            }
        };
    }

    /**
     * Delay is a BigDecimal, and compareTo ignores scale, so delays 1.0 and 1.00 compare equal.
     */
    public Comparator<LogBackupTask> buildLogBackupComparator(Sort.Order order) {
        return (o1, o2) -> {
            if (StringUtils.equals(order.getProperty(), "checkpoint")) {
                return Comparator.comparing(LogBackupTask::getCheckpoint,
                        NULL_SAFE_TIMESTAMP_COMPARATOR).compare(o1, o2);
            } else if (StringUtils.equals(order.getProperty(), "delay")) {
                return Comparator.comparing(LogBackupTask::getDelay,
                        NULL_SAFE_BIG_DECIMAL_COMPARATOR).compare(o1, o2);
            } else {
                return 0;
            }
        };
    }

    /**
     * Offers the same start and finish time choice as the data-backup builder; any other field,
     * such as size, yields 0 for every pair.
     */
    public Comparator<DataSecondaryBackupTask> buildDataSecondaryBackupComparator(
            Sort.Order order) {
        return (o1, o2) -> {
            if (StringUtils.equals(order.getProperty(),
                    "startTime")) {
                return Comparator.comparing(DataSecondaryBackupTask::getStartTime,
                        NULL_SAFE_TIMESTAMP_COMPARATOR).compare(o1, o2);
            } else if (StringUtils.equals(order.getProperty(),
                    "finishTime")) {
                return Comparator.comparing(DataSecondaryBackupTask::getFinishTime,
                        NULL_SAFE_TIMESTAMP_COMPARATOR).compare(o1, o2);
            } else {
                return 0;
            }
        };
    }

    public Comparator<LogSecondaryBackupTask> buildLogSecondaryBackupComparator(Sort.Order order) {
        return (o1, o2) -> {
            if (StringUtils.equals(order.getProperty(), "status")) {
                // Statuses sort by enum declaration order, with null statuses first. Ties fall
                // back to start time through the reversed null-first comparator, which puts the
                // newest start first and null start times last. For example, two tasks with the
                // same status that started at 10:00 and 11:00 sort with the 11:00 task first.
                return Comparator.comparing(LogSecondaryBackupTask::getStatus, Comparator.nullsFirst(Enum::compareTo))
                    .thenComparing(LogSecondaryBackupTask::getStartTime, NULL_SAFE_TIMESTAMP_COMPARATOR.reversed())
                    .compare(o1, o2);
            } else if (StringUtils
                    .equals(order.getProperty(), "checkpoint")) {
                return Comparator.comparing(LogSecondaryBackupTask::getCheckpoint,
                        NULL_SAFE_TIMESTAMP_COMPARATOR).compare(o1, o2);
            } else if (StringUtils
                    .equals(order.getProperty(), "startTime")) {
                return Comparator.comparing(LogSecondaryBackupTask::getStartTime,
                        NULL_SAFE_TIMESTAMP_COMPARATOR).compare(o1, o2);
            } else {
                return 0;
            }
        };
    }

    public Comparator<RestoreHistoryTask> buildRestoreTaskComparator(Sort.Order order) {
        return (o1, o2) -> {
            if (StringUtils.equals(order.getProperty(), "restoreEndTime")) {
                return Comparator.comparing(RestoreHistoryTask::getRestoreEndTime,
                        NULL_SAFE_TIMESTAMP_COMPARATOR).compare(o1, o2);
            } else if (StringUtils.equals(order.getProperty(), "createTime")) {
                return Comparator.comparing(RestoreHistoryTask::getCreateTime,
                        NULL_SAFE_TIMESTAMP_COMPARATOR).compare(o1, o2);
            } else {
                return 0;
            }
        };
    }

    /**
     * Unlike the other builders, this one honours several orders in priority and their directions;
     * the order list is rebuilt from the Pageable on every comparison.
     */
    public Comparator<ClusterBackupInfo> buildClusterBackupInfoComparator(Pageable pageable) {
        return (o1, o2) -> {
            List<Sort.Order> orders = pageable.getSort().get().collect(Collectors.toList());
            for (Sort.Order order : orders) {
                // Multiplying by -1 turns ascending into descending, null handling included: after
                // the flip a null time compares greater and so sorts last.
                int coefficient;
                if (order.getDirection().isAscending()) {
                    coefficient = 1;
                } else {
                    coefficient = -1;
                }

                if (StringUtils.equals(order.getProperty(), "lastDataBackupTime")) {
                    int result = Comparator.comparing(
                            ClusterBackupInfo::getLastDataBackupTime,
                            NULL_SAFE_TIMESTAMP_COMPARATOR)
                            .compare(o1, o2);
                    // A non-zero result decides the pair, and a tie moves on to the next order.
                    // Example: with orders lastDataBackupTime DESC then logBackupDelaySeconds ASC,
                    // two clusters with the same backup time tie on the first order. Their delays
                    // of 10 and 20 then give -1, times 1, so the 10-second cluster comes first.
                    if (0 != result) {
                        return coefficient * result;
                    }
                }

                if (StringUtils.equals(order.getProperty(), "latestLogBackupCheckpoint")) {
                    int result = Comparator.comparing(
                            ClusterBackupInfo::getLatestLogBackupCheckpoint,
                            NULL_SAFE_TIMESTAMP_COMPARATOR)
                            .compare(o1, o2);
                    if (0 != result) {
                        return coefficient * result;
                    }
                }

                if (StringUtils.equals(order.getProperty(), "logBackupDelaySeconds")) {
                    int result = Comparator.comparing(
                            ClusterBackupInfo::getLogBackupDelaySeconds,
                            NULL_SAFE_LONG_COMPARATOR)
                            .compare(o1, o2);
                    if (0 != result) {
                        return coefficient * result;
                    }
                }
            }
            // Reached when every order tied or named an unsupported property, so the pair counts
            // as equal.
            return 0;
        };
    }

    /**
     * Cleanup tasks sort by start or end time with the same null-first rule; other properties give
     * 0.
     */
    public Comparator<ObClusterExpirationDataCleanTask> buildObClusterExpirationDataCleanTaskComparator(Sort.Order order) {
        return (o1, o2) -> {
            if (StringUtils.equals(order.getProperty(), "startTime")) {
                return Comparator.comparing(ObClusterExpirationDataCleanTask::getStartTime,
                    NULL_SAFE_TIMESTAMP_COMPARATOR).compare(o1, o2);
            } else if (StringUtils.equals(order.getProperty(), "endTime")) {
                return Comparator.comparing(ObClusterExpirationDataCleanTask::getEndTime,
                    NULL_SAFE_TIMESTAMP_COMPARATOR).compare(o1, o2);
            } else {
                return 0;
            }
        };
    }

}
