/*
 * Answers alarm searches and per-type counts by asking OcpAlarmService.listAlarms for a single
 * status, narrowed in SQL by app type, scope, alarm type and the active window. The returned
 * alarms are then filtered in memory on their parsed targets, and paged here. The four public
 * methods differ only in the status they pass (ACTIVE or RESOLVED) and in whether they page or
 * count. Paging comes after filtering, so every matching alarm of that status is loaded on each
 * call.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.model.AlarmTypeStatics;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Searches the alarms OcpAlarmService keeps: the status, type and time filters in metadb, the
 * target and cluster filters on the alarms' targets.
 */
@Service
public class OcpAlarmSearchServiceImpl implements IOcpAlarmSearchService {

    @Autowired
    private OcpAlarmService ocpAlarmService;

    @Override
    public Page<OcpAlarm> searchActivedAlarms(EventSearchCondition condition, Pageable pageable) {
        return search(condition, OcpAlarmStatus.ACTIVE, pageable);
    }

    @Override
    public Page<OcpAlarm> searchHistoryAlarms(EventSearchCondition condition, Pageable pageable) {
        return search(condition, OcpAlarmStatus.RESOLVED, pageable);
    }

    @Override
    public List<AlarmTypeStatics> alarmStaticsByAlarmType(OcpAppType appType, OcpAlarmScope scope,
            String obClusterName, Long obClusterId) {
        return countByType(appType, scope, OcpAlarmStatus.ACTIVE, obClusterName, obClusterId);
    }

    @Override
    public List<AlarmTypeStatics> alarmHistoryStaticsByAlarmType(OcpAppType appType, OcpAlarmScope scope,
            String obClusterName, Long obClusterId) {
        return countByType(appType, scope, OcpAlarmStatus.RESOLVED, obClusterName, obClusterId);
    }

    /**
     * A condition whose statuses leave out the searched status finds nothing.
     */
    private Page<OcpAlarm> search(EventSearchCondition condition, OcpAlarmStatus status, Pageable pageable) {
        Validate.notNull(condition, "search condition must not be null");
        // A null pageable becomes unpaged, so the whole filtered list comes back as one page whose
        // total equals its size.
        Pageable page = pageable == null ? Pageable.unpaged() : pageable;
        // A null or empty statuses set means any status. For example, statuses {RESOLVED} on an
        // active search returns an empty page without querying metadb.
        if (CollectionUtils.isNotEmpty(condition.getStatuses()) && !condition.getStatuses().contains(status)) {
            return Page.empty(page);
        }
        // listAlarms resolves expired alarms before reading, so an active search can itself move
        // stale alarms into history. The target, readable-name and cluster filters run after the
        // query, in matches.
        List<OcpAlarm> alarms = ocpAlarmService.listAlarms(condition.getAppType(), condition.getScope(), status,
                condition.getAlarmType(), condition.getActiveAtStart(), condition.getActiveAtEnd())
                .stream()
                .filter(alarm -> matches(alarm, condition))
                .collect(Collectors.toList());
        if (page.isUnpaged()) {
            return new PageImpl<>(alarms, page, alarms.size());
        }
        // Clamping keeps subList in range. With 25 alarms, page index 2 of size 10 gives from 20,
        // to 25. Index 5 gives from 25, to 25: empty content but a total of 25. The cast is safe
        // because the value is at most the list size.
        int from = (int) Math.min(page.getOffset(), alarms.size());
        int to = Math.min(from + page.getPageSize(), alarms.size());
        return new PageImpl<>(alarms.subList(from, to), page, alarms.size());
    }

    /**
     * With readable cluster names set, alarms about no cluster are left out as well.
     */
    private static boolean matches(OcpAlarm alarm, EventSearchCondition condition) {
        // Several target labels are alternatives: the alarm is kept when any one of them matches
        // its target.
        if (CollectionUtils.isNotEmpty(condition.getAlarmTargets()) && condition.getAlarmTargets().stream()
                .noneMatch(searchLabel -> AlarmTargetHelper.matches(alarm.getTarget(), searchLabel))) {
            return false;
        }
        Map<String, String> target = AlarmTargetHelper.parseTarget(alarm.getTarget());
        // A null set turns this filter off, while an empty set leaves out every alarm.
        if (condition.getReadableBackupClusterNames() != null
                && !condition.getReadableBackupClusterNames().contains(target.get(AlarmTargetHelper.OB_CLUSTER_NAME))) {
            return false;
        }
        return isAboutCluster(target, condition.getObClusterName(), condition.getObClusterId());
    }

    private static boolean isAboutCluster(Map<String, String> target, String obClusterName, Long obClusterId) {
        // A null argument skips its check, and when both are given both must match. The id is
        // compared as text, so 12L matches a target value of "12".
        return (obClusterName == null || obClusterName.equals(target.get(AlarmTargetHelper.OB_CLUSTER_NAME)))
                && (obClusterId == null || String.valueOf(obClusterId).equals(target.get(AlarmTargetHelper.OB_CLUSTER_ID)));
    }

    private List<AlarmTypeStatics> countByType(OcpAppType appType, OcpAlarmScope scope, OcpAlarmStatus status,
            String obClusterName, Long obClusterId) {
        // No alarm type or time filter applies here. The LinkedHashMap keeps first-seen order, and
        // listAlarms returns newest first, so types are listed by their newest alarm.
        Map<String, Long> counts = ocpAlarmService.listAlarms(appType, scope, status, null, null, null).stream()
                .filter(alarm -> isAboutCluster(AlarmTargetHelper.parseTarget(alarm.getTarget()), obClusterName,
                        obClusterId))
                .collect(Collectors.groupingBy(OcpAlarm::getAlarmType, LinkedHashMap::new, Collectors.counting()));
        return counts.entrySet().stream()
                .map(entry -> new AlarmTypeStatics(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }
}
