package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to read what the backups on a storage can restore: the data storage (or a saved one),
 * where logs are, and the hosts that reach them.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParseObBackupInfoParam {

    private Long storageId;

    private ObBackupStorageBaseInfo obBackupStorageBaseInfo;

    private LogStorageMode logStorageMode;

    private ObBackupStorageBaseInfo logBackupStorageBaseInfo;

    private List<Long> hostIdList;

    private List<Long> logHostIdList;
}
