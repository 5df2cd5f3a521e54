package com.veldevel.ocp.monitor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.Map;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Keeps each metric line as a row of the metadb table ocp_metric_data, with its labels as a JSON
 * object sorted by label name and tagged with this store's interval, where MetricService reads it.
 */
@Slf4j
public class MetadbIntervalMetricDataStore implements IIntervalMetricDataStore {

    /**
     * Writes the labels column; MetricService builds its label filters with the same mapper.
     */
    static final ObjectMapper LABELS_MAPPER = new ObjectMapper();

    private static final String INSERT_SQL = "INSERT INTO ocp_metric_data "
            + "(metric_name, labels, interval_seconds, collect_time, value) VALUES (?, ?, ?, ?, ?)";

    private final JdbcTemplate jdbcTemplate;

    private final int intervalSeconds;

    public MetadbIntervalMetricDataStore(JdbcTemplate jdbcTemplate, int intervalSeconds) {
        this.jdbcTemplate = jdbcTemplate;
        this.intervalSeconds = intervalSeconds;
    }

    /**
     * A value that is not a finite number can't be kept in the table and is skipped with a warning.
     */
    @Override
    public void store(MetricLine line) {
        Validate.notNull(line, "metric line must not be null");
        Validate.notBlank(line.getName(), "metric name must not be blank");
        if (!Double.isFinite(line.getValue())) {
            log.warn("skip metric line with a value that is not finite: {}", line);
            return;
        }
        jdbcTemplate.update(INSERT_SQL, line.getName(), labelsToJson(line.getLabels()), intervalSeconds,
                line.getTimestamp(), line.getValue());
    }

    private static String labelsToJson(Map<String, String> labels) {
        try {
            return LABELS_MAPPER.writeValueAsString(labels == null ? new TreeMap<>() : new TreeMap<>(labels));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("metric labels can't be written as JSON: " + labels, e);
        }
    }
}
