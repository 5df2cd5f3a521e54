package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.AlarmTypeStatics;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Lists active alarms and the history of resolved ones, and counts them by alarm type.
 */
public interface IOcpAlarmSearchService {

    /**
     * One page of the active alarms that match the condition, newest first; a null pageable gives
     * them all.
     */
    Page<OcpAlarm> searchActivedAlarms(EventSearchCondition condition, Pageable pageable);

    /**
     * One page of the resolved alarms that match the condition, newest first; a null pageable gives
     * them all.
     */
    Page<OcpAlarm> searchHistoryAlarms(EventSearchCondition condition, Pageable pageable);

    /**
     * Active alarms counted by type, about the named cluster when obClusterName or obClusterId is
     * given.
     */
    List<AlarmTypeStatics> alarmStaticsByAlarmType(OcpAppType appType, OcpAlarmScope scope, String obClusterName,
            Long obClusterId);

    /**
     * Resolved alarms counted by type, about the named cluster when obClusterName or obClusterId is
     * given.
     */
    List<AlarmTypeStatics> alarmHistoryStaticsByAlarmType(OcpAppType appType, OcpAlarmScope scope,
            String obClusterName, Long obClusterId);
}
