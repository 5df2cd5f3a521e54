/*
 * Registers the advisor that makes DistributedLock methods run under a database lock, pairing a
 * pointcut on the method annotation with the interceptor that takes and releases the lock.
 */
package com.veldevel.ocp.service.common;

import org.springframework.aop.Advisor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Puts {@link DistributedLock} into effect: an infrastructure advisor, which the auto-proxy creator
 * applies to every bean with an annotated method.
 */
@Configuration(proxyBeanMethods = false)
public class DistributedLockConfig {

    /**
     * The method is static and has the infrastructure role, so the advisor can be built without an
     * instance of this configuration. The JdbcTemplate is passed as a provider and looked up only
     * when a locked method runs.
     */
    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public static Advisor distributedLockAdvisor(ObjectProvider<JdbcTemplate> jdbcTemplateProvider) {
        return new DefaultPointcutAdvisor(AnnotationMatchingPointcut.forMethodAnnotation(DistributedLock.class),
                new DistributedLockInterceptor(jdbcTemplateProvider));
    }
}
