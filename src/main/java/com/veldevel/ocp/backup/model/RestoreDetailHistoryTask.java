package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.beans.BeanUtils;

/**
 * A restore job with its details: the tables or databases restored, with their targets, and the
 * backup storage it restored from.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RestoreDetailHistoryTask extends RestoreHistoryTask {

    private List<TableRestoreObject> tableRestoreObjectList;

    private ObBackupStorageBaseInfo obBackupStorageBaseInfo;

    /**
     * The details of the given job, starting with its fields.
     */
    public RestoreDetailHistoryTask(RestoreHistoryTask restoreHistoryTask) {
        BeanUtils.copyProperties(restoreHistoryTask, this);
    }
}
