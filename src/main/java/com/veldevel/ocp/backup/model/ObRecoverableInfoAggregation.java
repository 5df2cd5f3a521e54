package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.enums.ObQueryTimeScopeType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The recoverable view of a cluster or tenant over a query span. Only the view that matches the
 * scope type is set: seven days, months or years.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObRecoverableInfoAggregation {

    private ObQueryTimeScopeType obQueryTimeScopeType;

    private LatestSevenDaysAggregation latestSevenDaysAggregation;

    private LatestMonthsAggregation latestMonthsAggregation;

    private LatestYearsAggregation latestYearsAggregation;
}
