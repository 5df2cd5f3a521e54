package com.veldevel.ocp.backup.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The yearly recoverable view: backup counts per month, keyed by year and month, e.g. "2024-05".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LatestYearsAggregation {

    private Map<String, MonthsRecoverableStatics> monthFormatAndRecoverableStatics;
}
