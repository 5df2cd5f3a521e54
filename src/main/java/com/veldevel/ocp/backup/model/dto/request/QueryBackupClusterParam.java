/*
 * Holds the filters for listing clusters with their backup state, plus the page requested. Lombok
 * supplies accessors, a builder and both constructors.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.BackupScheduleStatus;
import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;

import java.util.List;

import org.springframework.data.domain.Pageable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query of clusters' backup state by cluster name, strategy status and schedule status.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryBackupClusterParam {

    private List<String> clusterNameList;

    private List<ObBackupStrategyStatus> obBackupStrategyStatusList;

    /**
     * This filters by schedule status and is kept apart from the strategy status list above.
     */
    private List<BackupScheduleStatus> statusList;

    /**
     * This has no builder default, so it stays null unless the caller sets it.
     */
    private Pageable pageable;
}
