/*
 * Builds the bounded thread pool that storage capacity measurements run on, found by its bean
 * name.
 */
package com.veldevel.ocp.monitor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The thread pool that the storage capacity computers run their measurements on.
 */
@Configuration
public class StorageCapacityExecutorConfiguration {

    @Bean("storageCapacityComputeExecutor")
    public ThreadPoolTaskExecutor storageCapacityComputeExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Past 4 busy threads, tasks wait in the queue; only when 1000 are queued does the pool
        // grow toward 16 threads, and after that new tasks are rejected.
        executor.setCorePoolSize(4);
        executor.setMaxPoolSize(16);
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix("storage-capacity-");
        return executor;
    }
}
