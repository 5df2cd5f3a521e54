package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An alarm of a type about a target, with its labels. It is active from activeAt and was last
 * raised at lastActiveAt; a resolved alarm also has resolvedAt.
 */
@Data
@NoArgsConstructor
public class OcpAlarm {

    private Long id;

    private OcpAppType appType;

    private OcpAlarmScope scope;

    private String alarmType;

    private String target;

    private OcpAlarmStatus status;

    private OcpLabels labels;

    private OffsetDateTime activeAt;

    private OffsetDateTime lastActiveAt;

    private OffsetDateTime resolvedAt;
}
