package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters of an alarm search; a null or empty filter does not narrow. activeAtStart and
 * activeAtEnd keep the alarms active at some time between them. alarmTargets are search labels of
 * AlarmTargetHelper, of which an alarm must match one. readableBackupClusterNames, when set, keeps
 * only alarms about one of these clusters.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventSearchCondition {

    private OcpAppType appType;

    private OcpAlarmScope scope;

    private String alarmType;

    private List<OcpAlarmStatus> statuses;

    private OffsetDateTime activeAtStart;

    private OffsetDateTime activeAtEnd;

    private List<String> alarmTargets;

    private List<String> readableBackupClusterNames;

    private String obClusterName;

    private Long obClusterId;
}
