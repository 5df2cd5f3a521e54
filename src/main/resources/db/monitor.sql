-- Metric samples published by the exporters (OcpMetricPublishService, the second and minute stores)
-- and read back by MetricService. labels is a JSON object of the line's labels sorted by name;
-- collect_time is in epoch seconds; interval_seconds is the sampling interval of the store.
CREATE TABLE IF NOT EXISTS ocp_metric_data (
  id BIGINT NOT NULL AUTO_INCREMENT,
  metric_name VARCHAR(128) NOT NULL,
  labels TEXT NOT NULL,
  interval_seconds INT NOT NULL,
  collect_time BIGINT NOT NULL,
  value DOUBLE NOT NULL,
  PRIMARY KEY (id),
  KEY idx_ocp_metric_data_name_time (metric_name, collect_time)
) DEFAULT CHARSET = utf8mb4;
