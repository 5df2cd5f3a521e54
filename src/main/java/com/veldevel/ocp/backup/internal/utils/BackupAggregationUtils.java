/*
 * Supports paging of backup task lists merged from several sources. A page request is widened to
 * cover every row up to the requested page. The merged list is then sorted with a comparator
 * chosen by task type and cut back to the requested page through SortUtils. Tasks can also be
 * filtered to a time window beforehand.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.veldevel.ocp.backup.model.dto.ObClusterExpirationDataCleanTask;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;
import com.veldevel.ocp.core.util.SortUtils;

import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class BackupAggregationUtils {
    @Autowired
    private ComparatorFactory comparatorFactory;

    public Pageable aggregationMultiplePages(Pageable pageable) {
        /*
           Turn the request into a single page from 0 that covers all pages up to the requested one:
           1. The size becomes 'pageNumber + 1' times the page size, starting from page 0.
           2. The aggregated results are paginated again afterwards.
        */
        if (pageable == null || pageable.isUnpaged()) {
            return pageable;
        }
        // Example: page 2 of size 10 becomes page 0 of size 30, covering rows 0 to 29, with the
        // original sort kept, so each source returns every row that could fall on the requested
        // page.
        return PageRequest.of(0, (pageable.getPageNumber() + 1) * pageable.getPageSize(), pageable.getSort());
    }

    /**
     * A null or empty task list gives an empty page whatever total says; otherwise pageable must
     * be non-null, because its sort is read.
     */
    public <T> Page<T> aggregationTasks(List<T> tasks, Pageable pageable, long total) {
        if (CollectionUtils.isEmpty(tasks)) {
            return Page.empty();
        }

        if (pageable.getSort().isUnsorted()) {
            return SortUtils.getPageList(tasks, pageable, total);
        }

        // Only the first sort order is used; any further orders are ignored.
        Sort.Order order = pageable.getSort().get().collect(Collectors.toList()).get(0);

        Comparator comparator;
        // The type of the first task picks the comparator for the whole list, and any type not
        // listed falls through to the restore task comparator.
        if (tasks.get(0) instanceof DataBackupHistoryWrapperTask) {
            comparator = comparatorFactory.buildDataBackupComparator(order);
        } else if (tasks.get(0) instanceof LogBackupWrapperTask) {
            comparator = comparatorFactory.buildLogBackupComparator(order);
        } else if (tasks.get(0) instanceof DataSecondaryBackupTask) {
            comparator = comparatorFactory.buildDataSecondaryBackupComparator(order);
        } else if (tasks.get(0) instanceof LogSecondaryBackupTask) {
            comparator = comparatorFactory.buildLogSecondaryBackupComparator(order);
        } else if (tasks.get(0) instanceof ObClusterExpirationDataCleanTask) {
            comparator = comparatorFactory.buildObClusterExpirationDataCleanTaskComparator(order);
        } else {
            comparator = comparatorFactory.buildRestoreTaskComparator(order);
        }

        return SortUtils.pageAndSortList(tasks, pageable, comparator, total);
    }

    public <T> List<T> filterTaskByTime(List<T> tasks, Function<T, OffsetDateTime> timeExtractor,
            QueryBackupTaskParam queryParam) {
        if (queryParam == null) {
            return tasks;
        }
        OffsetDateTime startTime = queryParam.getStartTime(), endTime = queryParam.getEndTime();
        /*
        Filter only when both startTime and endTime are given and startTime is not after endTime;
        otherwise the tasks are returned unfiltered.
        */
        if (startTime == null || endTime == null || startTime.isAfter(endTime)) {
            return tasks;
        }
        // Tasks whose extracted time is null are dropped. Both bounds are inclusive, so with a
        // window of 10:00 to 12:00 a task at 12:00 is kept and one at 12:01 is not.
        return tasks.stream().filter(task -> timeExtractor.apply(task) != null).filter(task -> {
            OffsetDateTime time = timeExtractor.apply(task);
            return !time.isBefore(startTime) && !time.isAfter(endTime);
        }).collect(Collectors.toList());
    }

}
