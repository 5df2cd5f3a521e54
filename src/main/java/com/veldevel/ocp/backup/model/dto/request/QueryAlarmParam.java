/*
 * Holds the filters of a backup alarm query together with the page requested. Lombok supplies
 * accessors, a builder and both constructors.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;

import org.springframework.data.domain.Pageable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query of backup alarms by object, type, status and active time range.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryAlarmParam {

    private ObBackupObject obBackupObject;

    private String alarmType;

    private OcpAlarmStatus status;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    /**
     * This has no builder default, so a built query leaves the page null unless one is given.
     */
    private Pageable pageable;
}
