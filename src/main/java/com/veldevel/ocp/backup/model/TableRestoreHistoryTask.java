package com.veldevel.ocp.backup.model;

import com.veldevel.backup.core.obsdk.model.ObRecoverTableTask;
import com.veldevel.ocp.common.time.DateTimeConverters;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A table recovery job of a cluster: which tenant it recovers tables into, through which
 * auxiliary tenant, when and how it went.
 */
@Data
@NoArgsConstructor
public class TableRestoreHistoryTask {

    /**
     * The tenant the tables are recovered into.
     */
    private Long obTenantId;

    private String targetTenantName;

    /**
     * The temporary tenant the data is restored to first.
     */
    private String auxTenantName;

    private String status;

    private OffsetDateTime startTime;

    private OffsetDateTime finishTime;

    private String errorMsg;

    public TableRestoreHistoryTask(ObRecoverTableTask recoverTableTask) {
        this.obTenantId = recoverTableTask.getTenantId();
        this.targetTenantName = recoverTableTask.getTargetTenantName();
        this.auxTenantName = recoverTableTask.getAuxTenantName();
        this.status = recoverTableTask.getStatus();
        this.startTime = DateTimeConverters.utcConverter().fromTimestamp(recoverTableTask.getStartTimestamp());
        this.finishTime = DateTimeConverters.utcConverter().fromTimestamp(recoverTableTask.getFinishTimestamp());
        this.errorMsg = recoverTableTask.getComment();
    }
}
