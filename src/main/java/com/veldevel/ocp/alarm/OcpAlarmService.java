/*
 * Raises alarms and lists them through two entry points, create and listAlarms. Both first call
 * resolveExpired, so expiry is applied lazily on each call rather than by a timer. create is
 * synchronized, so within this service object the look-up of an existing active alarm and the
 * following insert or update run one at a time. Rows become OcpAlarm objects through mapAlarm,
 * with labels stored as JSON text and timestamps turned into offsets in the server's time zone.
 * When an alarm has no target, one is built from its labels by AlarmTargetHelper, and a missing ob
 * cluster id is looked up in the ob_cluster table.
 */
package com.veldevel.ocp.alarm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

/**
 * Raises alarms and keeps them in the metadb table ocp_alarm. Raising an alarm of a type and target
 * that already has an active alarm refreshes that alarm's labels and last raise time instead of
 * adding one; an active alarm not raised again for ocp.alarm.resolve-after-seconds is resolved.
 * The app type, scope and names per language of an alarm type come from ocp_alarm_type when the
 * alarm does not carry them.
 */
@Slf4j
@Service
public class OcpAlarmService {

    /**
     * The label with the platform's id of the cluster an alarm is about.
     */
    private static final String RESOURCE_CLUSTER_ID = "__ob_cluster.id";

    /**
     * Each name column of ocp_alarm_type that is set becomes a label on the alarm, so stored
     * alarms carry their type's names in every language.
     */
    private static final Map<String, String> NAME_LABEL_BY_COLUMN = Map.of(
            "name_zh_cn", "alarm_name_zh_cn",
            "name_en_us", "alarm_name_en_us",
            "name_zh_tw", "alarm_name_zh_tw");

    /**
     * Shared by the re-read in create and by listAlarms; it must hold every column mapAlarm reads.
     */
    private static final String ALARM_COLUMNS = "id, app_type, scope, alarm_type, target, status, labels, "
            + "active_at, last_active_at, resolved_at";

    /**
     * The placeholders line up with parameter indexes 1 to 8 in create. resolved_at is not written
     * here.
     */
    private static final String INSERT_SQL = "INSERT INTO ocp_alarm (app_type, scope, alarm_type, target, status, "
            + "labels, active_at, last_active_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * One mapper both writes labels in toJson and reads them back in mapAlarm.
     */
    private static final ObjectMapper LABELS_MAPPER = new ObjectMapper();

    /**
     * Must be longer than the interval at which alarm conditions are checked, or alarms whose
     * condition still holds are resolved between two checks.
     */
    @Value("${ocp.alarm.resolve-after-seconds:600}")
    private long resolveAfterSeconds;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Raises the alarm and returns it as stored. Without a target, the target is built from the
     * labels; a cluster named only by its platform id label gets its ob cluster id from metadb.
     */
    public synchronized OcpAlarm create(OcpAlarm alarm) {
        Validate.notNull(alarm, "alarm must not be null");
        Validate.notBlank(alarm.getAlarmType(), "alarm type must not be blank");
        // An unknown alarm type gives an empty map. It then adds no name labels, the app type
        // falls back to OCP, and the scope must come from the alarm itself or validation fails.
        Map<String, Object> alarmType = findAlarmType(alarm.getAlarmType());
        OcpLabels labels = new OcpLabels();
        NAME_LABEL_BY_COLUMN.forEach((column, label) -> {
            if (alarmType.get(column) != null) {
                labels.put(label, alarmType.get(column).toString());
            }
        });
        if (alarm.getLabels() != null) {
            // The alarm's labels go in after the type names, so on a shared key the alarm's value
            // wins.
            labels.putAll(alarm.getLabels());
        }
        OcpAppType appType = alarm.getAppType() != null ? alarm.getAppType()
                : alarmType.get("app_type") != null ? OcpAppType.valueOf(alarmType.get("app_type").toString())
                : OcpAppType.OCP;
        OcpAlarmScope scope = alarm.getScope() != null ? alarm.getScope()
                : alarmType.get("scope") != null ? OcpAlarmScope.valueOf(alarmType.get("scope").toString()) : null;
        Validate.notNull(scope, "alarm type %s has no scope", alarm.getAlarmType());
        // A target the caller gives is used as is; withObClusterId runs only when the target is
        // built from labels.
        String target = alarm.getTarget() != null ? alarm.getTarget()
                : AlarmTargetHelper.buildAlarmTarget(withObClusterId(labels));

        // Expiry runs before the look-up. With the default 600 s, an alarm last raised 700 s ago
        // is first resolved, and a new row with a new id is then inserted instead of refreshing
        // the old one.
        resolveExpired();
        Timestamp now = Timestamp.from(Instant.now());
        String labelsJson = toJson(labels);
        // All four keys plus ACTIVE must match. If several rows match, only the first id returned
        // is refreshed.
        List<Long> activeIds = jdbcTemplate.queryForList("SELECT id FROM ocp_alarm WHERE app_type = ? AND scope = ? "
                + "AND alarm_type = ? AND target = ? AND status = ?", Long.class, appType.name(), scope.name(),
                alarm.getAlarmType(), target, OcpAlarmStatus.ACTIVE.name());
        long id;
        if (activeIds.isEmpty()) {
            KeyHolder keyHolder = new GeneratedKeyHolder();
            jdbcTemplate.update(connection -> {
                PreparedStatement statement = connection.prepareStatement(INSERT_SQL, Statement.RETURN_GENERATED_KEYS);
                statement.setString(1, appType.name());
                statement.setString(2, scope.name());
                statement.setString(3, alarm.getAlarmType());
                statement.setString(4, target);
                statement.setString(5, OcpAlarmStatus.ACTIVE.name());
                statement.setString(6, labelsJson);
                statement.setTimestamp(7, now);
                statement.setTimestamp(8, now);
                return statement;
            }, keyHolder);
            // This relies on the driver returning the generated id of the one inserted row.
            id = keyHolder.getKey().longValue();
            log.info("alarm raised, id={}, alarmType={}, target={}", id, alarm.getAlarmType(), target);
        } else {
            id = activeIds.get(0);
            // active_at stays at the first raise. Only last_active_at moves, and that is the
            // column resolveExpired compares against.
            jdbcTemplate.update("UPDATE ocp_alarm SET labels = ?, last_active_at = ? WHERE id = ?", labelsJson, now, id);
            log.info("alarm raised again, id={}, alarmType={}, target={}", id, alarm.getAlarmType(), target);
        }
        // Reading the row back returns the database's values, including the id and timestamps,
        // rather than the caller's object.
        return jdbcTemplate.queryForObject("SELECT " + ALARM_COLUMNS + " FROM ocp_alarm WHERE id = ?",
                this::mapAlarm, id);
    }

    /**
     * Alarms of a status, newest first. Each non-null argument narrows the list; activeAtStart and
     * activeAtEnd keep the alarms active at some time between them.
     */
    public List<OcpAlarm> listAlarms(OcpAppType appType, OcpAlarmScope scope, OcpAlarmStatus status, String alarmType,
            OffsetDateTime activeAtStart, OffsetDateTime activeAtEnd) {
        Validate.notNull(status, "alarm status must not be null");
        resolveExpired();
        // Every caller value is bound as a parameter; only fixed SQL fragments are appended.
        StringBuilder sql = new StringBuilder("SELECT " + ALARM_COLUMNS + " FROM ocp_alarm WHERE status = ?");
        List<Object> args = new ArrayList<>(List.of(status.name()));
        if (appType != null) {
            sql.append(" AND app_type = ?");
            args.add(appType.name());
        }
        if (scope != null) {
            sql.append(" AND scope = ?");
            args.add(scope.name());
        }
        if (StringUtils.isNotEmpty(alarmType)) {
            sql.append(" AND alarm_type = ?");
            args.add(alarmType);
        }
        // Together the two bounds keep alarms whose active span overlaps the window. For a window
        // of 10:00 to 11:00, an alarm active from 9:30 and resolved at 10:15 is kept, while one
        // resolved at 9:50 is dropped. Either bound alone leaves that side open.
        if (activeAtEnd != null) {
            sql.append(" AND active_at <= ?");
            args.add(Timestamp.from(activeAtEnd.toInstant()));
        }
        if (activeAtStart != null) {
            sql.append(" AND (resolved_at IS NULL OR resolved_at >= ?)");
            args.add(Timestamp.from(activeAtStart.toInstant()));
        }
        // id DESC breaks ties between alarms raised at the same timestamp, so the order is stable
        // across calls.
        sql.append(" ORDER BY active_at DESC, id DESC");
        return jdbcTemplate.query(sql.toString(), this::mapAlarm, args.toArray());
    }

    /**
     * Resolves the active alarms not raised within resolveAfterSeconds, as of their last raise.
     */
    private void resolveExpired() {
        Timestamp deadline = Timestamp.from(Instant.now().minusSeconds(resolveAfterSeconds));
        // resolved_at takes the last raise time, not the time of this sweep. For example, at 12:00
        // with 600 s the deadline is 11:50, and an alarm last raised at 11:49 is resolved with
        // resolved_at 11:49.
        int resolved = jdbcTemplate.update("UPDATE ocp_alarm SET status = ?, resolved_at = last_active_at "
                + "WHERE status = ? AND last_active_at < ?", OcpAlarmStatus.RESOLVED.name(),
                OcpAlarmStatus.ACTIVE.name(), deadline);
        if (resolved > 0) {
            log.info("resolved {} alarms not raised since {}", resolved, deadline);
        }
    }

    private Map<String, Object> findAlarmType(String alarmType) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT app_type, scope, name_zh_cn, name_en_us, "
                + "name_zh_tw FROM ocp_alarm_type WHERE alarm_type = ?", alarmType);
        // When several rows share the type, the first one returned is used.
        return rows.isEmpty() ? Collections.emptyMap() : rows.get(0);
    }

    /**
     * The labels with ob_cluster_id looked up from the cluster's platform id when they lack it. A
     * failed lookup leaves the labels as they are.
     */
    private Map<String, String> withObClusterId(OcpLabels labels) {
        String obClusterId = labels.get(AlarmTargetHelper.OB_CLUSTER_ID);
        String clusterId = labels.get(RESOURCE_CLUSTER_ID);
        // The lookup is skipped when the labels already hold a usable ob cluster id, where the
        // text "null" counts as missing. It is also skipped when the platform id is not all
        // digits, which includes a null or empty id.
        if ((StringUtils.isNotEmpty(obClusterId) && !"null".equals(obClusterId)) || !StringUtils.isNumeric(clusterId)) {
            return labels;
        }
        try {
            List<Long> obClusterIds = jdbcTemplate.queryForList("SELECT ob_cluster_id FROM ob_cluster WHERE id = ?",
                    Long.class, Long.valueOf(clusterId));
            if (obClusterIds.isEmpty() || obClusterIds.get(0) == null) {
                return labels;
            }
            // The copy leaves the caller's labels untouched. The stored labels JSON is made from
            // the original labels, so only the target gets the looked-up id.
            Map<String, String> completed = new HashMap<>(labels);
            completed.put(AlarmTargetHelper.OB_CLUSTER_ID, String.valueOf(obClusterIds.get(0)));
            return completed;
        } catch (DataAccessException e) {
            log.warn("look up ob cluster id of cluster {} failed: {}", clusterId, e.getMessage());
            return labels;
        }
    }

    private OcpAlarm mapAlarm(ResultSet rs, int rowNum) throws SQLException {
        OcpAlarm alarm = new OcpAlarm();
        alarm.setId(rs.getLong("id"));
        // An unknown enum value in any row throws here and fails the whole query.
        alarm.setAppType(OcpAppType.valueOf(rs.getString("app_type")));
        alarm.setScope(OcpAlarmScope.valueOf(rs.getString("scope")));
        alarm.setAlarmType(rs.getString("alarm_type"));
        alarm.setTarget(rs.getString("target"));
        alarm.setStatus(OcpAlarmStatus.valueOf(rs.getString("status")));
        try {
            alarm.setLabels(LABELS_MAPPER.readValue(rs.getString("labels"), OcpLabels.class));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("labels of alarm " + alarm.getId() + " are not a JSON object", e);
        }
        alarm.setActiveAt(toOffsetDateTime(rs.getTimestamp("active_at")));
        alarm.setLastActiveAt(toOffsetDateTime(rs.getTimestamp("last_active_at")));
        alarm.setResolvedAt(toOffsetDateTime(rs.getTimestamp("resolved_at")));
        return alarm;
    }

    private static OffsetDateTime toOffsetDateTime(Timestamp timestamp) {
        // The instant is kept but the offset is that of the server's default zone, so the same row
        // can show different offsets on different servers.
        return timestamp == null ? null : OffsetDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault());
    }

    private static String toJson(OcpLabels labels) {
        try {
            // Labels are written as a plain map in their iteration order; mapAlarm reads them back
            // into OcpLabels.
            return LABELS_MAPPER.writeValueAsString(new LinkedHashMap<>(labels));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("alarm labels can't be written as JSON: " + labels, e);
        }
    }
}
