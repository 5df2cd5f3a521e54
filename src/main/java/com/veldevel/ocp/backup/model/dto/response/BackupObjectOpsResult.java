/*
 * Reports how a backup operation went for one object, a list of objects or no named object; each
 * hand-written constructor fills only the fields its case needs and leaves the rest null. With no
 * builder or all-args constructor, other combinations go through the setters.
 */
package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.core.i18n.ErrorCode;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a backup operation on one object (or a group of objects): success, the tasks started,
 * and on failure the error code and message.
 */
@Data
@NoArgsConstructor
public class BackupObjectOpsResult {

    private ObBackupObject obBackupObject;

    /**
     * No constructor sets this together with obBackupObject, so at most one of them is filled at
     * construction.
     */
    private List<ObBackupObject> obBackupObjectList;

    private boolean success;

    private List<Long> taskIdList;

    private ErrorCode errorCode;

    private String errorMessage;

    public BackupObjectOpsResult(ObBackupObject obBackupObject, boolean success) {
        this.obBackupObject = obBackupObject;
        this.success = success;
    }

    public BackupObjectOpsResult(ObBackupObject obBackupObject, boolean success, List<Long> taskIdList) {
        this.obBackupObject = obBackupObject;
        this.success = success;
        this.taskIdList = taskIdList;
    }

    public BackupObjectOpsResult(List<ObBackupObject> obBackupObjectList, boolean success, List<Long> taskIdList) {
        this.obBackupObjectList = obBackupObjectList;
        this.success = success;
        this.taskIdList = taskIdList;
    }

    /**
     * Names no object, so both object fields stay null.
     */
    public BackupObjectOpsResult(boolean success, List<Long> taskIdList) {
        this.success = success;
        this.taskIdList = taskIdList;
    }

    /**
     * The failure form carries the error code and message, while taskIdList stays null.
     */
    public BackupObjectOpsResult(ObBackupObject obBackupObject, boolean success, ErrorCode errorCode,
        String errorMessage) {
        this.obBackupObject = obBackupObject;
        this.success = success;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
