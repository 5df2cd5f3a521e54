package com.veldevel.ocp.backup.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The monthly recoverable view: the sections of each day, keyed by the ISO date, e.g.
 * "2024-05-17".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LatestMonthsAggregation {

    private Map<String, List<ObRecoverableSectionItem>> dayFormatAndRecoverableItems;
}
