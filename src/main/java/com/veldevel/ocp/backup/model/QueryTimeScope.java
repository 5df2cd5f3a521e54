package com.veldevel.ocp.backup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.backup.core.model.TimeScope;
import com.veldevel.ocp.backup.enums.ObQueryTimeScopeType;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The span a backup info or storage trend query covers, with the granularity it is shown in. The
 * granularity is LATEST_SEVEN_DAYS unless set otherwise.
 */
@Data
@NoArgsConstructor
public class QueryTimeScope {

    private static final int DEFAULT_SCOPE_DAYS = 7;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private ObQueryTimeScopeType queryTimeScopeType = ObQueryTimeScopeType.LATEST_SEVEN_DAYS;

    public QueryTimeScope(OffsetDateTime startTime, OffsetDateTime endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * The seven days up to the given time, stretched to now when the time lies in the past, so
     * that the backups and logs a restore to that time needs are all in scope. A null time means
     * now.
     */
    public static QueryTimeScope defaultScope(OffsetDateTime time) {
        OffsetDateTime now = OffsetDateTime.now();
        OffsetDateTime end = time == null || time.isBefore(now) ? now : time;
        OffsetDateTime start = (time == null ? now : time).minusDays(DEFAULT_SCOPE_DAYS);
        return new QueryTimeScope(start, end);
    }

    /**
     * The same span as a backup core time scope.
     */
    @JsonIgnore
    public TimeScope getTimeScope() {
        return new TimeScope(startTime, endTime);
    }
}
