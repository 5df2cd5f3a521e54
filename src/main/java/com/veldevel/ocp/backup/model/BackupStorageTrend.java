package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.model.dto.ObStorageTrendItem;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The size of a backup storage over time: data backups, log backups and their total. A trend
 * built with only some of the lists gets empty, modifiable lists for the others, so points can be
 * appended to them.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupStorageTrend {

    @Builder.Default
    private List<ObStorageTrendItem> totalTrend = new ArrayList<>();

    @Builder.Default
    private List<ObStorageTrendItem> dataTrend = new ArrayList<>();

    @Builder.Default
    private List<ObStorageTrendItem> logTrend = new ArrayList<>();
}
