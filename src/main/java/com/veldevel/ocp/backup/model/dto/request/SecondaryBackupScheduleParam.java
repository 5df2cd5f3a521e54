package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleConfig;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the scheduled secondary backup needs: the object, the secondary storage and the data and log
 * schedules.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecondaryBackupScheduleParam {

    private OcpBackupObject ocpBackupObject;

    private ObBackupStorageBaseInfo obBackupStorageBaseInfo;

    private List<UnifiedBackupScheduleConfig> unifiedBackupScheduleConfigs;
}
