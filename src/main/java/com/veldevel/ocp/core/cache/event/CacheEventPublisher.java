package com.veldevel.ocp.core.cache.event;

import com.veldevel.ocp.core.cache.model.CacheKey;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Tells the caches of the application that an entry is stale: the {@link CacheKey} is published as an
 * application event, which a cache receives with {@code @EventListener} on a CacheKey parameter.
 */
@Slf4j
@Component
public class CacheEventPublisher {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    public void cleanCache(CacheKey cacheKey) {
        log.debug("clean cache {}", cacheKey);
        applicationEventPublisher.publishEvent(cacheKey);
    }
}
