package com.veldevel.ocp.backup.internal.obsdk.model;

import com.veldevel.ocp.backup.internal.agent.metadb.DataBackupEntity;
import com.veldevel.ocp.backup.internal.agent.metadb.DataBackupHistoryEntity;

import java.sql.Timestamp;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A data backup record, finished or still running, with the OB cluster id that alarm labels need.
 */
@Data
@NoArgsConstructor
public class DataBackupInnerWrapperTask {

    private String clusterName;
    private Long obClusterId;
    private Long obTenantId;
    private String agentServerIp;
    private String status;
    private Timestamp startTime;
    private Timestamp currentTime;
    private Timestamp finishTime;

    public DataBackupInnerWrapperTask(DataBackupHistoryEntity history) {
        this.clusterName = history.getClusterName();
        this.obClusterId = history.getObClusterId();
        this.obTenantId = history.getTenantId();
        this.agentServerIp = history.getAgentServerIp();
        this.status = history.getStatus();
        this.startTime = history.getStartTime();
        this.currentTime = history.getCurrentTime();
        this.finishTime = history.getFinishTime();
    }

    /**
     * From a running backup: it started when its row was created and was last seen when the row changed.
     */
    public DataBackupInnerWrapperTask(DataBackupEntity running) {
        this.clusterName = running.getClusterName();
        this.obTenantId = running.getTenantId();
        this.agentServerIp = running.getAgentServerIp();
        this.status = running.getStatus();
        this.startTime = running.getGmtCreate();
        this.currentTime = running.getGmtModify();
    }
}
