/*
 * Holds one set of strategy settings for a list of clusters or tenants. Lombok supplies accessors,
 * a builder and both constructors. Jackson skips unknown JSON properties when reading it.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.enums.RetainMode;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupScheduleConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupThresholdConfig;
import com.veldevel.ocp.backup.model.dto.ObSecondaryBackupConfig;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to set or change the backup strategy of clusters or tenants.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObBackupStrategyParam {

    private BackupMode backupMode;

    /**
     * One request may name several objects, while each config below is held only once for the
     * whole list.
     */
    private List<ObBackupObject> obBackupObjectList;

    private ObBackupServiceStorageConfig obBackupServiceStorageConfig;

    private ObBackupScheduleConfig obBackupScheduleConfig;

    private ObBackupThresholdConfig obBackupThresholdConfig;

    private RetainMode retainMode;

    /**
     * This is a primitive boolean, so a request or builder that omits it gets false.
     */
    private boolean autoCompactEnabled;

    /**
     * This is also false when omitted. It is a separate flag from the config below, so a config
     * may be present while the switch is off.
     */
    private boolean secondaryBackupEnabled;

    private ObSecondaryBackupConfig obSecondaryBackupConfig;
}
