package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to create or change a sampling inspection strategy: its name, time window, the objects
 * inspected, and the cluster and tenant they are restored to.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObSamplingInspectStrategyParam {

    private String name;

    private BackupMode backupMode;

    private OffsetTime startTime;

    private OffsetTime endTime;

    private List<ObBackupObject> obBackupObjectList;

    private Long restoreClusterId;

    private RestoreTenantInfoParam restoreTenantInfoParam;
}
