package com.veldevel.ocp.monitor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads back the metric lines the stores keep in metadb. A query selects the series of each metric
 * whose labels match every label filter, takes each series' latest sample in every step, and sums
 * the series of one group (by the group-by labels) per step, like a range query of
 * {@code sum by (groupBy) (metric{labels})}.
 */
@Slf4j
@Service
public class MetricService {

    private static final long DEFAULT_STEP_SECONDS = 60L;

    private static final String SELECT_SQL = "SELECT labels, collect_time, value FROM ocp_metric_data "
            + "WHERE metric_name = ? AND collect_time >= ? AND collect_time <= ?";

    private static final TypeReference<Map<String, String>> LABELS_TYPE = new TypeReference<>() {};

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The points of every group, ordered by time.
     */
    public List<MetricValues> queryMetrics(MetricQueryParams params) {
        return queryMetricsWithLabel(params).stream()
                .flatMap(group -> group.getData().stream())
                .sorted(Comparator.comparing(MetricValues::getTimestamp))
                .collect(Collectors.toList());
    }

    /**
     * One entry per group, holding the group-by label values and the group's points ordered by
     * time; each point is stamped with the start of its step.
     */
    public List<TopMetricValues> queryMetricsWithLabel(MetricQueryParams params) {
        Validate.notNull(params, "metric query params must not be null");
        Validate.notEmpty(params.getMetrics(), "metrics to query must not be empty");
        Validate.notNull(params.getStartTime(), "start time must not be null");
        Validate.notNull(params.getEndTime(), "end time must not be null");
        long step = Math.max(Objects.requireNonNullElse(params.getInterval(), DEFAULT_STEP_SECONDS),
                Objects.requireNonNullElse(params.getMinStep(), 0L));
        Validate.isTrue(step > 0, "query step must be positive, got %d", step);
        List<OcpPrometheusLabel> filters = Objects.requireNonNullElse(params.getPrometheusLabels(), List.of());
        List<String> groupBy = Objects.requireNonNullElse(params.getGroupBy(), List.of());

        // group labels -> start of step -> point
        Map<Map<String, String>, TreeMap<Long, MetricValues>> groups = new LinkedHashMap<>();
        for (String metric : params.getMetrics()) {
            // group labels -> series labels -> start of step -> latest value in that step
            Map<Map<String, String>, Map<String, TreeMap<Long, Double>>> series = new LinkedHashMap<>();
            queryRows(metric, params.getStartTime().toEpochSecond(), params.getEndTime().toEpochSecond(), filters)
                    .forEach(row -> {
                        Map<String, String> labels = parseLabels(row.labels());
                        if (!matches(labels, filters)) {
                            return;
                        }
                        Map<String, String> groupLabels = new LinkedHashMap<>();
                        groupBy.forEach(name -> groupLabels.put(name, labels.get(name)));
                        long stepStart = Math.floorDiv(row.collectTime(), step) * step;
                        // rows come in time order, so a later sample of the step replaces an earlier one
                        series.computeIfAbsent(groupLabels, key -> new LinkedHashMap<>())
                                .computeIfAbsent(row.labels(), key -> new TreeMap<>())
                                .put(stepStart, row.value());
                    });
            series.forEach((groupLabels, seriesOfGroup) -> {
                TreeMap<Long, MetricValues> points = groups.computeIfAbsent(groupLabels, key -> new TreeMap<>());
                seriesOfGroup.values().forEach(values -> values.forEach((stepStart, value) -> points
                        .computeIfAbsent(stepStart, key -> new MetricValues(key, new LinkedHashMap<>()))
                        .getValues().merge(metric, value, Double::sum)));
            });
        }

        List<TopMetricValues> result = new ArrayList<>();
        groups.forEach((groupLabels, points) -> {
            TopMetricValues group = new TopMetricValues();
            group.putAll(groupLabels);
            group.setData(new ArrayList<>(points.values()));
            result.add(group);
        });
        log.debug("metric query {} gave {} groups", params, result.size());
        return result;
    }

    /**
     * Rows of one metric in the time range, ordered by time. Each label filter also narrows the
     * rows in SQL by its JSON fragment; the exact label match is checked afterwards.
     */
    private List<MetricRow> queryRows(String metric, long start, long end, List<OcpPrometheusLabel> filters) {
        StringBuilder sql = new StringBuilder(SELECT_SQL);
        List<Object> args = new ArrayList<>(List.of(metric, start, end));
        for (OcpPrometheusLabel filter : filters) {
            sql.append(" AND labels LIKE ? ESCAPE '!'");
            args.add("%" + escapeLike(jsonFragment(filter)) + "%");
        }
        sql.append(" ORDER BY collect_time, id");
        return jdbcTemplate.query(sql.toString(), (rs, rowNum) -> new MetricRow(rs.getString("labels"),
                rs.getLong("collect_time"), rs.getDouble("value")), args.toArray());
    }

    private static boolean matches(Map<String, String> labels, List<OcpPrometheusLabel> filters) {
        return filters.stream().allMatch(filter -> Objects.equals(labels.get(filter.getName()), filter.getValue()));
    }

    private static String jsonFragment(OcpPrometheusLabel filter) {
        try {
            return MetadbIntervalMetricDataStore.LABELS_MAPPER.writeValueAsString(filter.getName()) + ":"
                    + MetadbIntervalMetricDataStore.LABELS_MAPPER.writeValueAsString(filter.getValue());
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("label filter can't be written as JSON: " + filter, e);
        }
    }

    private static String escapeLike(String text) {
        return text.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    private static Map<String, String> parseLabels(String json) {
        try {
            Map<String, String> labels = MetadbIntervalMetricDataStore.LABELS_MAPPER.readValue(json, LABELS_TYPE);
            return labels == null ? new HashMap<>() : labels;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("stored metric labels are not a JSON object: " + json, e);
        }
    }

    private record MetricRow(String labels, long collectTime, double value) {
    }
}
