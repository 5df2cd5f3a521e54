package com.veldevel.ocp.monitor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The two metric stores: secondStore for lines sampled more often than once a minute, minuteStore
 * for the others. Both keep their lines in metadb.
 */
@Configuration
public class MetricStoreConfiguration {

    @Bean("secondStore")
    public IIntervalMetricDataStore secondStore(JdbcTemplate jdbcTemplate) {
        return new MetadbIntervalMetricDataStore(jdbcTemplate, 1);
    }

    @Bean("minuteStore")
    public IIntervalMetricDataStore minuteStore(JdbcTemplate jdbcTemplate) {
        return new MetadbIntervalMetricDataStore(jdbcTemplate, 60);
    }
}
