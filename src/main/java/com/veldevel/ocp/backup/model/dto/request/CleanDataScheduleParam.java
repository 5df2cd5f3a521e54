package com.veldevel.ocp.backup.model.dto.request;

import java.sql.Time;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the daily clean task of a logical strategy needs: the cluster, retention days, trigger time,
 * agent service and storage.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CleanDataScheduleParam {

    private Long clusterId;

    private String obClusterName;

    private Boolean isCleanDataEnabled;

    private Long dataRetentionDays;

    private Time cleanScheduleTriggerTime;

    private String serviceName;

    private String storageUri;
}
