package com.veldevel.ocp.backup.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The detailed recoverable view of a short span: every data backup, log section and recoverable
 * section.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LatestSevenDaysAggregation {

    private List<ObRecoverableSectionItem> obRecoverableSectionItems;
}
